/*
 * Stand-in for the security filter library's lock of a client that exceeded a throttle: when, and which throttle.
 */
package com.adventnet.iam.security;

public class AccessInfoLock {

	private final long violatedTimeInMillis;
	private final ThrottleRule violatedThrottle;

	AccessInfoLock(long violatedTimeInMillis, ThrottleRule violatedThrottle) {
		this.violatedTimeInMillis = violatedTimeInMillis;
		this.violatedThrottle = violatedThrottle;
	}

	public long getViolatedTimeInMillis() {
		return violatedTimeInMillis;
	}

	public ThrottleRule getViolatedThrottle() {
		return violatedThrottle;
	}
}
