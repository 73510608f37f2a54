/*
 * Stand-in for the security filter library's rolling-window throttle, from a <throttle> element of
 * WEB-INF/security.xml: at most limit requests a client within window ms; past that the client is locked out for
 * lock-period ms.
 */
package com.adventnet.iam.security;

import java.util.Map;

public class RollingWindowThrottleRule extends ThrottleRule {

	final long window;
	final int limit;
	private final long lockPeriod;

	RollingWindowThrottleRule(Map<String, String> attrs) {
		window = Long.parseLong(attrs.get("window"));
		limit = Integer.parseInt(attrs.get("limit"));
		lockPeriod = Long.parseLong(attrs.get("lock-period"));
	}

	public long getLockPeriod() {
		return lockPeriod;
	}
}
