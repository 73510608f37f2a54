package com.zoho.security.captcha;

/**
 * Plain stand-in for the security agent's captcha challenge: whether the user solved it.
 */
public class CaptchaChallenge {

	private boolean passed;

	public boolean isPassed() {
		return passed;
	}
}
