package com.adventnet.appmanager.util;

/**
 * Flags of the request the current thread serves.
 */
public class MyThreadLocal {

	private static final ThreadLocal<Boolean> isOpm = new ThreadLocal<Boolean>();

	public static void setIsOpm(boolean value) {
		isOpm.set(value);
	}

	/**
	 * True when the request came from the parent program.
	 */
	public static boolean getIsOpm() {
		return Boolean.TRUE.equals(isOpm.get());
	}
}
