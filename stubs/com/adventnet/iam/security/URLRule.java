/*
 * Stand-in for the security filter library's rule of one URL, from a <url> element of WEB-INF/security.xml: its
 * operation parameter, action rules, throttle and whether it needs a signed-in user.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class URLRule {

	private final Map<String, String> attrs;
	final List<ActionRule> actions = new ArrayList<ActionRule>();
	RollingWindowThrottleRule throttle;

	URLRule(Map<String, String> attrs) {
		this.attrs = attrs;
	}

	/**
	 * The parameter whose value names the operation (method-param), or null.
	 */
	public String getActionParamName() {
		return attrs.get("method-param");
	}

	/**
	 * The first action rule that applies to the HTTP method and operation value, or null.
	 */
	public ActionRule getActionRule(String method, String operationValue) {
		for (ActionRule action : actions) {
			if (action.matches(method, operationValue)) {
				return action;
			}
		}
		return null;
	}

	boolean isAuthenticationRequired() {
		return "required".equals(attrs.get("authentication"));
	}
}
