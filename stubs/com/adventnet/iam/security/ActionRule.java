/*
 * Stand-in for the security filter library's rule of one operation of a URL, from an <action> element of
 * WEB-INF/security.xml: the method and operation value it applies to, its parameters, and custom attributes (every
 * attribute of the element, e.g. json-error-response).
 */
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionRule {

	private final Map<String, String> attrs;
	private final String operationParam;
	final Map<String, ParameterRule> params = new LinkedHashMap<String, ParameterRule>();

	ActionRule(Map<String, String> attrs, String operationParam) {
		this.attrs = attrs;
		this.operationParam = operationParam;
	}

	/**
	 * True when the rule applies to the HTTP method and operation value (a rule without either applies to any).
	 */
	boolean matches(String method, String operationValue) {
		return (!attrs.containsKey("method") || attrs.get("method").equalsIgnoreCase(method)) && (!attrs.containsKey("operation-value") || attrs.get("operation-value").equals(operationValue));
	}

	public ParameterRule getParameterRule(String name) {
		return params.get(name);
	}

	public String getCustomAttribute(String name) {
		return attrs.get(name);
	}

	/**
	 * The parameter that names the operation (the URL's method-param).
	 */
	public String getOperationParam() {
		return operationParam;
	}

	public String getOperationValue() {
		return attrs.get("operation-value");
	}

	public String toString() {
		return "ActionRule" + attrs + " params=" + params.keySet();
	}
}
