package com.adventnet.me.opmanager.service.tpiservice.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.catalina.valves.APMAccessLogValve;

/**
 * Stand-in for the parent program's SIEM forwarding. When the system property am.siem.file names a
 * file, the listener registers itself once with the access log valve and appends each event's
 * MESSAGE (a whole line, with its line separator) to that file, the SIEM server's place.
 */
public class SIEMListener implements PropertyChangeListener {

	private static final SIEMListener instance = new SIEMListener();

	private boolean registered = false;

	public static SIEMListener getInstance() {
		return instance;
	}

	public synchronized boolean isAccessLogListenerAdded() {
		if (System.getProperty("am.siem.file") == null) {
			return false;
		}
		if (!registered) {
			APMAccessLogValve.addPropertyChangeListener(this);
			registered = true;
		}
		return true;
	}

	public synchronized void propertyChange(PropertyChangeEvent event) {
		String file = System.getProperty("am.siem.file");
		if (file == null) {
			return;
		}
		try (Writer out = new FileWriter(file, true)) {
			out.write(String.valueOf(((Map<?, ?>) event.getNewValue()).get("MESSAGE")));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
