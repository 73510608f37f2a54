/*
 * A two-valued result of a sign-in attempt.
 */
package com.calvodex.appmanager.tomcat.authenticator;

/**
 * Outcome of APMFormAuthenticator.doAuthenticateExtended.
 */
public enum AuthenticationResult {
	/**
	 * No value exists for a pending or partial outcome.
	 */
	PASSED, FAILED
}
