package com.adventnet.appmanager.util;

/**
 * Settings of the server's cryptography.
 */
public class FIPSUtil {

	/**
	 * The keystore type of the HTTPS connector: system property am.keystore.type, else PKCS12.
	 */
	public static String getKeyStoreType() {
		return System.getProperty("am.keystore.type", "PKCS12");
	}
}
