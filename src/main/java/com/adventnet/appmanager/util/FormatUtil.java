package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.catalina.valves.APMAccessLogValve;

/**
 * Texts shown to a user, from the ApplicationResources bundle on the classpath.
 */
public class FormatUtil {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");

	/**
	 * The text of the key, or the key itself when the bundle has no such entry.
	 */
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, Object... args) {
		String text = getString(key);
		if (text.equals(key) || args == null) {
			return text;
		}
		return MessageFormat.format(text, args);
	}

	/**
	 * Masks the same secrets in a query string that the access log masks.
	 */
	public static String hideSensitiveDataForLog(String data) {
		if (data == null) {
			return null;
		}
		Iterator<Map.Entry<String, String>> iter = APMAccessLogValve.sensitiveKeyMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			data = data.replaceAll(entry.getKey(), entry.getValue());
		}
		return data;
	}
}
