package com.me.apm.usermanagement.util;

import com.adventnet.appmanager.util.DBUtil;

/**
 * SAML sign-in settings (AM_GLOBALCONFIG).
 */
public class SAMLUtil {

	/**
	 * The server URL set for SAML (am.saml.serverurl).
	 */
	public static String getServerURL() {
		return DBUtil.getGlobalConfigValue("am.saml.serverurl");
	}

	/**
	 * False only when SAML is on (am.saml.enabled) and other sign-ins are off (am.saml.otherauth.allowed).
	 */
	public static boolean isOtherAuthAllowed(String userName) {
		return !DBUtil.getGlobalConfigValueasBoolean("am.saml.enabled") || DBUtil.getGlobalConfigValueasBoolean("am.saml.otherauth.allowed");
	}
}
