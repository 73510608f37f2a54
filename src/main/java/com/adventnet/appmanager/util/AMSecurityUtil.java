package com.adventnet.appmanager.util;

import com.adventnet.iam.security.SecurityFilterProperties;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Which kind of URL a request is, and small security helpers.
 */
public class AMSecurityUtil {

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();
	// the action rule custom attributes the program reads
	private static final List<String> customAttrs = Collections.singletonList("json-error-response");

	/**
	 * The REST servlet's URLs.
	 */
	public static boolean isRestAPIServletURL(String uri) {
		return uri != null && (uri.startsWith("/api/xml/") || uri.startsWith("/api/json/"));
	}

	public static boolean isRestAPIV2URL(String uri) {
		return uri != null && uri.startsWith("/api/v2/");
	}

	public static boolean isRestAPIV3URL(String uri) {
		return isAPIV3(uri);
	}

	public static boolean isAPIV3(String uri) {
		return uri != null && uri.startsWith("/api/v3/");
	}

	public static boolean isRestAPIClientV3URL(String uri) {
		return uri != null && uri.startsWith("/api/v3/client/");
	}

	/**
	 * The request's path within its context, normalized by the container: the key the URL rules are looked up by.
	 */
	public static String getRequestURIForURLRuleLookup(HttpServletRequest request, SecurityFilterProperties filterProps) {
		return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
	}

	public static List<String> getSupportedCustomAttr() {
		return customAttrs;
	}

	/**
	 * The address with its local part hidden but the first character: "jane@example.com" gives "j***@example.com".
	 */
	public static String maskEmail(String email) {
		if (email == null || email.indexOf('@') < 1) {
			return email;
		}
		return email.charAt(0) + "***" + email.substring(email.indexOf('@'));
	}

	public static String getAlphaNumericValue(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		}
		return sb.toString();
	}
}
