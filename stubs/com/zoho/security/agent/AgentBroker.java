package com.zoho.security.agent;

import com.zoho.security.captcha.CaptchaManager;

/**
 * Plain stand-in for the security agent's broker: no agent runs here, so no instance is ever set
 * and the captcha service counts as not initialised.
 */
public class AgentBroker {

	private static AgentBroker instance;

	private CaptchaManager captchaManager;

	public static boolean isInstanceInitialised() {
		return instance != null;
	}

	public static AgentBroker getInstance() {
		return instance;
	}

	public CaptchaManager getCaptchaManager() {
		return captchaManager;
	}
}
