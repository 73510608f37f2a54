package com.adventnet.appmanager.logging;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The program's log: one logger a purpose, written through Tomcat's logging into the server's logs.
 */
public class AMLog {

	private static final Log debugLog = LogFactory.getLog("com.adventnet.appmanager.logging.AMLog.debug");
	private static final Log addOnLog = LogFactory.getLog("com.adventnet.appmanager.logging.AMLog.addOnIntegration");
	private static final Log filterLog = LogFactory.getLog("com.adventnet.appmanager.logging.AMLog.filterDebug");

	public static void debug(String message) {
		debugLog.info(message);
	}

	public static void logAddOnIntegration(String message) {
		addOnLog.info(message);
	}

	public static void logFilterDebug(String message) {
		filterLog.info(message);
	}
}
