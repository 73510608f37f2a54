<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.appmanager.tomcat.principal.APMUserPrincipal" %>
<%
	// The protected home page: who is signed in, with the principal's roles and password flags.
	APMUserPrincipal principal = (APMUserPrincipal) request.getUserPrincipal();
%>
<html>
<head><title>Home</title></head>
<body>
<h1>Welcome <%= request.getRemoteUser() %></h1>
<p id="principal"><%= principal.getDetailsToPrint() %>, isDefaultPassword:<%= principal.isDefaultPassword() %>, isPasswordUpdateRequired:<%= principal.isPasswordUpdateRequired() %>, isPasswordExpired:<%= principal.isPasswordExpired() %></p>
</body>
</html>
