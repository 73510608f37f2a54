/*
 * Stand-in for the usage tracker library's event counts: records locally (see TrackerUtil).
 */
package com.calvodex.metrack.util;

public class TrackerUninstallUtil {

	/**
	 * Counts one more occurrence of the event, in tracker_events.properties.
	 */
	public static void updateTrackerUninstallFile(String event) {
		TrackerUtil.record("tracker_events.properties", event, null);
	}
}
