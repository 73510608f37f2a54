/*
 * Stand-in for the usage tracker library. Instead of reporting, it records locally: properties files in the
 * directory named by the system property am.tracker.dir (default ${catalina.base}/logs).
 */
package com.calvodex.metrack.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class TrackerUtil {

	/**
	 * Records now (ms) as the time of the key, in tracker_times.properties.
	 */
	public static void insertTimeforMetrack(String key) {
		record("tracker_times.properties", key, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Sets the key in the tracker file to the value, or raises its count by one when the value is null. Shared by
	 * the tracker stand-ins.
	 */
	static synchronized void record(String fileName, String key, String value) {
		File file = new File(System.getProperty("am.tracker.dir", System.getProperty("catalina.base") + "/logs"), fileName);
		Properties props = new Properties();
		try {
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					props.load(in);
				}
			}
			props.setProperty(key, value != null ? value : String.valueOf(Long.parseLong(props.getProperty(key, "0")) + 1));
			try (OutputStream out = new FileOutputStream(file)) {
				props.store(out, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
