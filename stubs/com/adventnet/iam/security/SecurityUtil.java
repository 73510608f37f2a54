/*
 * Stand-in for the security filter library's utility class.
 */
package com.adventnet.iam.security;

public class SecurityUtil {

	/**
	 * Not null, and not empty when a String.
	 */
	public static boolean isValid(Object value) {
		return value != null && !(value instanceof String && ((String) value).isEmpty());
	}
}
