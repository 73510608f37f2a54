package com.zoho.security.captcha;

import com.zoho.security.captcha.error.CaptchaException;

/**
 * Plain stand-in for the security agent's captcha service: it issues no challenges, so it knows
 * none by digest.
 */
public class CaptchaManager {

	public CaptchaChallenge getCaptchaChallenge(String digest) throws CaptchaException {
		return null;
	}
}
