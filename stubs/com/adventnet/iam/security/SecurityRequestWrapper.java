/*
 * Stand-in for the security filter library's request wrapper: holds the JSON body the filter read, and serves it
 * again to the code after the filter.
 */
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private final String content;

	SecurityRequestWrapper(HttpServletRequest request, String content) {
		super(request);
		this.content = content;
	}

	public String getFilteredStreamContent() {
		return content;
	}

	public BufferedReader getReader() {
		return new BufferedReader(new StringReader(content));
	}
}
