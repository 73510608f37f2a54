package com.adventnet.appmanager.server.framework.confparser;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The preconfigured monitor types, listed in preconf_monitors.xml on the classpath.
 */
public class PreConfMonitorXMLParser {

	/**
	 * Type mapped to display name; empty when the list cannot be read (callers build this at class load, so it
	 * never throws).
	 */
	public HashMap<String, String> getPreConfMonitorListSupported() {
		HashMap<String, String> types = new HashMap<String, String>();
		try (InputStream in = PreConfMonitorXMLParser.class.getResourceAsStream("/preconf_monitors.xml")) {
			NodeList monitors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("monitor");
			for (int i = 0; i < monitors.getLength(); i++) {
				Element monitor = (Element) monitors.item(i);
				types.put(monitor.getAttribute("type"), monitor.getAttribute("name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return types;
	}
}
