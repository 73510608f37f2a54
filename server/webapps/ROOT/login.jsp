<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.appmanager.util.FormatUtil" %>
<%
	// The sign-in form; in the two-factor step it asks for the OTP instead of the password.
	Object error = request.getAttribute("errormessage");
	boolean otpStep = session.getAttribute("tfa_challenge_showotp_screen") != null;
	boolean mailOTP = "EMAIL".equals(session.getAttribute("tfa_authenticator_type"));
	Object mailId = session.getAttribute("tfa_user_mailid");
	Object lockSeconds = request.getAttribute("tfa_locktime_remaining_seconds");
%>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<% if (error != null) { %><p class="error"><%= FormatUtil.getString(String.valueOf(error)) %></p><% } %>
<% if (request.getAttribute("tfa_challenge_failure") != null) { %><p class="error"><%= FormatUtil.getString("am.webclient.tfa.otp.failure") %></p><% } %>
<% if (lockSeconds != null && !"am.webclient.tfa.mailotp.resend.locked".equals(error)) { %><p class="error"><%= FormatUtil.getString("am.webclient.tfa.otp.locked", lockSeconds) %></p><% } %>
<form method="post" action="j_security_check">
<% if (otpStep) { %>
	<% if (mailId != null) { %><p>The OTP was sent to <span id="mailid"><%= mailId %></span>.</p><% } %>
	<label><%= FormatUtil.getString("am.webclient.tfa.otp.label") %> <input type="text" name="two_factor_password" autocomplete="one-time-code"></label>
	<label><input type="checkbox" name="trustBrowser"> <%= FormatUtil.getString("am.webclient.tfa.trustbrowser", session.getAttribute("tfa_browser_trust_validity")) %></label>
	<button type="submit"><%= FormatUtil.getString("am.webclient.tfa.verify") %></button>
	<% if (mailOTP) { %><button type="button" onclick="sendOTP()">Send OTP</button><% } %>
	<button type="submit" name="action" value="signinAgain"><%= FormatUtil.getString("am.webclient.tfa.signinagain") %></button>
<% } else { %>
	<label>User name <input type="text" name="j_username"></label>
	<label>Password <input type="password" name="j_password"></label>
	<label>Captcha <input type="text" name="captchaDigest"></label>
	<button type="submit">Sign in</button>
	<a href="samlLogin">Sign in with SAML</a>
<% } %>
</form>
<script>
// The resend answer has no body: send it, then reload this page.
function sendOTP() {
	fetch('j_security_check', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: 'action=resendOTP'}).then(function() { location.reload(); });
}
</script>
</body>
</html>
