/*
 * Stand-in for the usage tracker library's error log: records locally (see TrackerUtil).
 */
package com.calvodex.metrack.util;

public class TrackerErrorUtil {

	/**
	 * Counts one more occurrence of the message in the module, in tracker_errors.properties (key "module | message").
	 */
	public static void insertorUpdateErrorLogDetails(String message, String module) {
		TrackerUtil.record("tracker_errors.properties", module + " | " + message, null);
	}
}
