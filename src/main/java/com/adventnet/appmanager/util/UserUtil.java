package com.adventnet.appmanager.util;

import java.time.LocalTime;
import java.util.Properties;

/**
 * Users: existence, sign-in audit, login hours, domain users and API keys.
 */
public class UserUtil {

	public static boolean isUserExist(String userName) {
		return DBUtil.getUserID(userName) != -1;
	}

	/**
	 * Writes one audit row of a failed sign-in and counts one more failure for the user.
	 */
	public static void insertIncorrectLoginDetails(Properties loginDetails) {
		DBUtil.update("INSERT INTO AM_INCORRECTLOGIN_AUDIT (USERNAME, HOSTNAME, BROWSER, OS, DETAILS, LOGINTIME) VALUES (?, ?, ?, ?, ?, ?)", loginDetails.getProperty("USERNAME"),
				loginDetails.getProperty("HOSTNAME"), loginDetails.getProperty("BROWSER"), loginDetails.getProperty("OS"), loginDetails.getProperty("DETAILS"), System.currentTimeMillis());
		UserSessionHandler.getInstance().addLoginFailure(loginDetails.getProperty("USERNAME"));
	}

	/**
	 * The user's login hours, as "HH:mm-HH:mm", or null when none are set.
	 */
	private static String getBusinessHours(String userName) {
		return getUserColumn("BUSINESSHOURS", "USERNAME", userName);
	}

	public static boolean isUserHasBusinessHours(String userName) {
		return com.adventnet.iam.security.SecurityUtil.isValid(getBusinessHours(userName));
	}

	/**
	 * True when the user has no login hours, or now is inside them.
	 */
	public static boolean validateBusinessHours(String userName) {
		String hours = getBusinessHours(userName);
		if (!com.adventnet.iam.security.SecurityUtil.isValid(hours)) {
			return true;
		}
		try {
			String[] range = hours.split("-");
			LocalTime now = LocalTime.now();
			return !now.isBefore(LocalTime.parse(range[0].trim())) && now.isBefore(LocalTime.parse(range[1].trim()));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isDomainUser(String userName) {
		return DBUtil.getValue("SELECT DUM.USERID FROM AM_DOMAINUSER_MAPPER DUM, AM_UserPasswordTable UPT WHERE DUM.USERID = UPT.USERID AND UPPER(UPT.USERNAME) = ?", userName.toUpperCase()) != null;
	}

	/**
	 * The key of an Authorization header without its scheme word ("apikey", "Bearer", ...).
	 */
	public static String stripAuthTokenPrefix(String header) {
		if (header == null) {
			return null;
		}
		String[] parts = header.trim().split("\\s+", 2);
		return parts.length > 1 ? parts[1] : parts[0];
	}

	public static boolean validateAPIKey(String apiKey) {
		return getUserColumn("USERNAME", "APIKEY", apiKey) != null;
	}

	/**
	 * The group of the user who holds the key.
	 */
	public static String getUserRoleForAPI(String apiKey) {
		return DBUtil.getValue("SELECT UGT.GROUPNAME FROM AM_UserPasswordTable UPT, AM_UserGroupTable UGT WHERE UPT.USERNAME = UGT.USERNAME AND UPT.APIKEY = ? ORDER BY UGT.GROUPNAME", apiKey);
	}

	/**
	 * One column of the user row whose keyColumn holds the value, or null.
	 */
	static String getUserColumn(String column, String keyColumn, String value) {
		return DBUtil.getValue("SELECT " + column + " FROM AM_UserPasswordTable WHERE " + keyColumn + " = ?", value);
	}
}
