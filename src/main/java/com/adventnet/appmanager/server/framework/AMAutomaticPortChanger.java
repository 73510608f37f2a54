package com.adventnet.appmanager.server.framework;

/**
 * Settings of this server, from system properties.
 */
public class AMAutomaticPortChanger {

	/**
	 * @return true when the system property am.tfa.disabled switches two-factor sign-in off for this server
	 */
	public static boolean isTfauthenticationDisabled() {
		return Boolean.getBoolean("am.tfa.disabled");
	}
}
