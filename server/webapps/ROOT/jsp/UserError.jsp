<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.appmanager.util.FormatUtil" %>
<%!
	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%>
<%
	// Why a user cannot sign in: account locked after failed sign-ins, restricted by an admin, or signed in elsewhere.
	String errType = request.getParameter("errType");
	String message = FormatUtil.getString("am.webclient.login.failed");
	if ("accountlock".equals(errType)) {
		String timeOut = request.getParameter("timeOut");
		message = FormatUtil.getString("am.webclient.user.accountlock", esc(request.getParameter("uname")), timeOut != null && timeOut.matches("\\d+") ? new java.util.Date(Long.parseLong(timeOut)).toString() : esc(timeOut));
	} else if ("loginRestricted".equals(errType)) {
		message = FormatUtil.getString("am.webclient.user.loginRestricted", esc(request.getParameter("username")));
	} else if ("duplicatesession".equals(errType)) {
		message = FormatUtil.getString("am.webclient.user.duplicatesession", esc(request.getParameter("username")), esc(request.getParameter("remotehost")));
	}
%>
<html>
<head><title>Sign-in not possible</title></head>
<body>
<h1>Sign-in not possible</h1>
<p class="error"><%= message %></p>
<p><a href="<%= request.getContextPath() %>/index.jsp">Sign in again</a></p>
</body>
</html>
