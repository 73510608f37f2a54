<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.appmanager.util.FormatUtil" %>
<%
	// Shown when a sign-in fails.
	Object error = request.getAttribute("errormessage");
	Object pluginError = request.getAttribute("pluginUserTokenAuthFailureMessage");
%>
<html>
<head><title>Sign-in failed</title></head>
<body>
<h1>Sign-in failed</h1>
<p class="error"><%= pluginError != null ? pluginError : error != null ? error
		: request.getAttribute("MANAGER") != null ? FormatUtil.getString("am.webclient.login.manager.mobile") : FormatUtil.getString("am.webclient.login.failed") %></p>
<p><a href="index.jsp">Sign in again</a></p>
</body>
</html>
