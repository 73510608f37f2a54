/*
 * Stand-in for the security filter library's rule of one request parameter, from a <param> element of
 * WEB-INF/security.xml. Every attribute of the element is a custom attribute too (e.g. description).
 */
package com.adventnet.iam.security;

import java.util.Map;

public class ParameterRule {

	private final Map<String, String> attrs;

	ParameterRule(Map<String, String> attrs) {
		this.attrs = attrs;
	}

	public String getParamName() {
		return attrs.get("name");
	}

	/**
	 * The regular expression the whole value must match, or null for any value.
	 */
	public String getAllowedValueRegex() {
		return attrs.get("regex");
	}

	public String getDataType() {
		return attrs.getOrDefault("type", "String");
	}

	public int getMinOccurrences() {
		return intAttr("min-occurrences", 0);
	}

	public int getMaxOccurrences() {
		return intAttr("max-occurrences", 1);
	}

	public int getMinLength() {
		return intAttr("min-len", 0);
	}

	public int getMaxLength() {
		return intAttr("max-len", Integer.MAX_VALUE);
	}

	public String getArraySize() {
		return attrs.getOrDefault("array-size", "");
	}

	/**
	 * A secret value (e.g. a password) is never written to a log.
	 */
	public boolean isSecret() {
		return "true".equals(attrs.get("secret"));
	}

	public String getCustomAttribute(String name) {
		return attrs.get(name);
	}

	private int intAttr(String name, int defaultValue) {
		return attrs.containsKey(name) ? Integer.parseInt(attrs.get(name)) : defaultValue;
	}

	public String toString() {
		return "ParameterRule" + attrs;
	}
}
