<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.appmanager.util.FormatUtil" %>
<%
	// Sets up the authenticator app (QR code, key, label); the first OTP from it completes the sign-in.
	Object error = request.getAttribute("errormessage");
	Object lockSeconds = request.getAttribute("tfa_locktime_remaining_seconds");
%>
<html>
<head><title><%= FormatUtil.getString("am.webclient.tfa.configure.title") %></title></head>
<body>
<h1><%= FormatUtil.getString("am.webclient.tfa.configure.title") %></h1>
<% if (error != null) { %><p class="error"><%= FormatUtil.getString(String.valueOf(error)) %></p><% } %>
<% if (request.getAttribute("tfa_challenge_failure") != null) { %><p class="error"><%= FormatUtil.getString("am.webclient.tfa.otp.failure") %></p><% } %>
<% if (lockSeconds != null) { %><p class="error"><%= FormatUtil.getString("am.webclient.tfa.otp.locked", lockSeconds) %></p><% } %>
<p><%= FormatUtil.getString("am.webclient.tfa.configure.scan") %></p>
<img id="qr" src="<%= request.getAttribute("CONFIG_QR") %>" alt="QR">
<p><%= FormatUtil.getString("am.webclient.tfa.configure.secret") %> <code id="secret"><%= request.getAttribute("TOTP_SECRET") %></code></p>
<p><code id="label"><%= String.valueOf(request.getAttribute("TOTP_LABEL")).replace("&", "&amp;") %></code></p>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
	<label><%= FormatUtil.getString("am.webclient.tfa.otp.label") %> <input type="text" name="two_factor_password" autocomplete="one-time-code"></label>
	<label><input type="checkbox" name="trustBrowser"> <%= FormatUtil.getString("am.webclient.tfa.trustbrowser", session.getAttribute("tfa_browser_trust_validity")) %></label>
	<button type="submit"><%= FormatUtil.getString("am.webclient.tfa.verify") %></button>
	<button type="submit" name="action" value="signinAgain"><%= FormatUtil.getString("am.webclient.tfa.signinagain") %></button>
</form>
</body>
</html>
