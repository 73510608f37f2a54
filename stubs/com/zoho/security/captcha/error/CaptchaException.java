package com.zoho.security.captcha.error;

/**
 * Stand-in for the security agent library's captcha error.
 */
public class CaptchaException extends Exception {

	private static final long serialVersionUID = 1L;

	public CaptchaException(String message) {
		super(message);
	}
}
