package com.me.apm.server.audit;

import java.net.InetAddress;

/**
 * Host, browser and OS of a client, for the sign-in audit.
 */
public class AuditUtil {

	// user agent token -> name; the first match wins, so the more specific tokens come first
	private static final String[][] BROWSERS = { { "Edg", "Edge" }, { "OPR/", "Opera" }, { "Opera", "Opera" }, { "Chrome/", "Chrome" }, { "Firefox/", "Firefox" }, { "Safari/", "Safari" }, { "MSIE", "Internet Explorer" }, { "Trident/", "Internet Explorer" } };
	private static final String[][] SYSTEMS = { { "Windows", "Windows" }, { "Android", "Android" }, { "iPhone", "iOS" }, { "iPad", "iOS" }, { "Mac OS", "Mac OS" }, { "Linux", "Linux" } };

	/**
	 * A loopback address becomes this machine's host name.
	 */
	public static String changeLoopBackAddress(String host) {
		try {
			if (host != null && InetAddress.getByName(host).isLoopbackAddress()) {
				return InetAddress.getLocalHost().getHostName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return host;
	}

	public static String getBrowserNameFromUserAgent(String userAgent) {
		return find(BROWSERS, userAgent);
	}

	public static String getOSFromUserAgent(String userAgent) {
		return find(SYSTEMS, userAgent);
	}

	private static String find(String[][] names, String userAgent) {
		if (userAgent != null) {
			for (String[] name : names) {
				if (userAgent.contains(name[0])) {
					return name[1];
				}
			}
		}
		return "Unknown";
	}
}
