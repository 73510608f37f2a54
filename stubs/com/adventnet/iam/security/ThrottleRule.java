/*
 * Stand-in for the security filter library's throttle rule: the limit of requests a client may send to a URL.
 * The stand-in knows only the rolling-window kind (RollingWindowThrottleRule).
 */
package com.adventnet.iam.security;

public abstract class ThrottleRule {
}
