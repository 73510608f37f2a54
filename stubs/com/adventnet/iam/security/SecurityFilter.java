/*
 * Plain stand-in for the security filter library's filter. For a URL with rules in WEB-INF/security.xml it checks
 * each request: the URL's rolling-window throttle, a signed-in user where the URL requires one, and the parameters
 * of the matching action rule (unknown, missing, too long, not matching the regex). On errors it leaves an
 * IAMSecurityException on the request and answers 400; the Host's error report valve renders that. A JSON body is
 * read into a SecurityRequestWrapper, left on the request too. URLs without rules pass untouched.
 */
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

	private SecurityFilterProperties props;
	// per client and URL: the times of its requests within the window, and its lock
	private final Map<String, LinkedList<Long>> hits = new HashMap<String, LinkedList<Long>>();
	private final Map<String, AccessInfoLock> locks = new HashMap<String, AccessInfoLock>();

	public void init(FilterConfig config) {
		props = SecurityFilterProperties.getInstance(config.getServletContext().getRealPath(""));
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String uri = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		URLRule urlRule = props.getURLRule(uri);
		if (urlRule == null) {
			chain.doFilter(req, res);
			return;
		}
		if (request.getContentType() != null && request.getContentType().startsWith("application/json")) {
			StringBuilder body = new StringBuilder();
			BufferedReader reader = request.getReader();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				body.append(line).append('\n');
			}
			request = new SecurityRequestWrapper(request, body.toString());
			request.setAttribute("com.adventnet.iam.security.SecurityRequestWrapper", request);
		}
		String referrer = request.getHeader("Referer");
		ArrayList<IAMSecurityException.ErrorInfo> errors = new ArrayList<IAMSecurityException.ErrorInfo>();
		AccessInfoLock lock = throttle(urlRule.throttle, request.getRemoteAddr() + " " + uri);
		if (lock != null) {
			errors.add(new IAMSecurityException.ErrorInfo("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", null, null, 0, referrer, lock));
		}
		if (urlRule.isAuthenticationRequired() && request.getUserPrincipal() == null) {
			errors.add(new IAMSecurityException.ErrorInfo("UNAUTHORISED", null, null, 0, referrer, null));
		}
		String operationParam = urlRule.getActionParamName();
		ActionRule action = urlRule.getActionRule(request.getMethod(), operationParam == null ? null : request.getParameter(operationParam));
		if (action != null) {
			for (ParameterRule rule : action.params.values()) {
				String[] values = request.getParameterValues(rule.getParamName());
				int count = values == null ? 0 : values.length;
				String code = count < rule.getMinOccurrences() ? "LESS_THAN_MIN_OCCURANCE" : null;
				for (int i = 0; code == null && i < count; i++) {
					if (values[i].length() > rule.getMaxLength()) {
						code = "MORE_THAN_MAX_LENGTH";
					} else if (rule.getAllowedValueRegex() != null && !values[i].matches(rule.getAllowedValueRegex())) {
						code = "PATTERN_NOT_MATCHED";
					}
				}
				if (code != null) {
					errors.add(new IAMSecurityException.ErrorInfo(code, rule.getParamName(), rule, count, referrer, null));
				}
			}
			for (String name : Collections.list(request.getParameterNames())) {
				if (!name.equals(operationParam) && action.getParameterRule(name) == null) {
					errors.add(new IAMSecurityException.ErrorInfo("EXTRA_PARAM_FOUND", name, null, 1, referrer, null));
				}
			}
		}
		if (errors.isEmpty()) {
			chain.doFilter(request, res);
			return;
		}
		request.setAttribute(IAMSecurityException.class.getName(), new IAMSecurityException(errors, referrer));
		((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
	}

	/**
	 * Counts this request of the client; the client's lock while it holds, a new lock when the request exceeds the
	 * limit of the window, else null.
	 */
	private synchronized AccessInfoLock throttle(RollingWindowThrottleRule rule, String key) {
		if (rule == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		AccessInfoLock lock = locks.get(key);
		if (lock != null && now < lock.getViolatedTimeInMillis() + rule.getLockPeriod()) {
			return lock;
		}
		LinkedList<Long> times = hits.computeIfAbsent(key, k -> new LinkedList<Long>());
		while (!times.isEmpty() && times.getFirst() <= now - rule.window) {
			times.removeFirst();
		}
		times.add(now);
		lock = null;
		if (times.size() > rule.limit) {
			times.clear();
			lock = new AccessInfoLock(now, rule);
		}
		locks.put(key, lock);
		return lock;
	}
}
