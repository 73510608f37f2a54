<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.adventnet.appmanager.util.FormatUtil" %>
<%-- Shown by the error report valve for a 403. --%>
<html>
<body>
<p><%= FormatUtil.getString("am.webclient.accessrestricted.message") %></p>
</body>
</html>
