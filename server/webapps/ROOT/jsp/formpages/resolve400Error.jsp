<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.adventnet.appmanager.util.FormatUtil, java.util.Date" %><%
	// Shown by the error report valve for a 400: back to the monitor form with the failed fields, the JSON feed
	// warning, or a message (with the throttle lock when the request was throttled).
	Object redirectURL = request.getAttribute("errorFromNewMonitorpage");
	Object jsonFeed = request.getAttribute("errorFromJSONfeed");
	if (redirectURL != null) {
		response.sendRedirect(String.valueOf(redirectURL));
		return;
	}
	if (jsonFeed != null) {
		response.setContentType("application/json; charset=UTF-8");
		out.print(jsonFeed);
		return;
	}
	Object lockedTime = request.getAttribute("ThrottleAccountLockedTime");
	Object unlockTime = request.getAttribute("ThrottleAccountUnLockTime");
%>
<html>
<body>
<p><%= FormatUtil.getString(request.getAttribute("throttleErrorFromRestPassword") != null ? "am.webclient.resetpassword.throttle" : "am.webclient.common.invalid.request") %></p>
<% if (lockedTime != null) { %><p><%= FormatUtil.getString("am.webclient.throttle.lockedtime", new Date((Long) lockedTime)) %></p><% } %>
<% if (unlockTime != null) { %><p><%= FormatUtil.getString("am.webclient.throttle.locked", new Date((Long) unlockTime)) %></p><% } %>
</body>
</html>
