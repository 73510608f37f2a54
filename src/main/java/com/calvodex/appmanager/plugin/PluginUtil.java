package com.calvodex.appmanager.plugin;

/**
 * Settings of the server running as a plug-in of a parent program.
 */
public class PluginUtil {

	/**
	 * System property am.plugin.
	 */
	public static boolean isPlugin() {
		return Boolean.getBoolean("am.plugin");
	}

	/**
	 * The key the parent program encrypts user names with: system property am.plugin.earkey.
	 */
	public static String getEARKeyForAuthToken() {
		return System.getProperty("am.plugin.earkey");
	}
}
