/*
 * Stand-in for the security filter library's rule set of a web application, read once from its
 * WEB-INF/security.xml (the file's head comment describes the format).
 */
package com.adventnet.iam.security;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {

	private static final Map<String, SecurityFilterProperties> instances = new ConcurrentHashMap<String, SecurityFilterProperties>();

	private final Map<String, URLRule> urlRules = new LinkedHashMap<String, URLRule>();

	private SecurityFilterProperties(String webappPath) {
		try {
			NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(webappPath, "WEB-INF/security.xml")).getElementsByTagName("url");
			for (int i = 0; i < urls.getLength(); i++) {
				Element url = (Element) urls.item(i);
				URLRule urlRule = new URLRule(attrs(url));
				NodeList actions = url.getElementsByTagName("action");
				for (int j = 0; j < actions.getLength(); j++) {
					ActionRule actionRule = new ActionRule(attrs((Element) actions.item(j)), urlRule.getActionParamName());
					NodeList params = ((Element) actions.item(j)).getElementsByTagName("param");
					for (int k = 0; k < params.getLength(); k++) {
						ParameterRule paramRule = new ParameterRule(attrs((Element) params.item(k)));
						actionRule.params.put(paramRule.getParamName(), paramRule);
					}
					urlRule.actions.add(actionRule);
				}
				NodeList throttles = url.getElementsByTagName("throttle");
				if (throttles.getLength() > 0) {
					urlRule.throttle = new RollingWindowThrottleRule(attrs((Element) throttles.item(0)));
				}
				urlRules.put(url.getAttribute("path"), urlRule);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static SecurityFilterProperties getInstance(String webappPath) {
		return instances.computeIfAbsent(webappPath, SecurityFilterProperties::new);
	}

	/**
	 * The rule of the URI (within the context): the first whose path equals it, or, for a path ending in "*", starts
	 * with the part before the star; null when none.
	 */
	public URLRule getURLRule(String uri) {
		for (Map.Entry<String, URLRule> entry : urlRules.entrySet()) {
			String path = entry.getKey();
			if (path.endsWith("*") ? uri.startsWith(path.substring(0, path.length() - 1)) : path.equals(uri)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static Map<String, String> attrs(Element element) {
		Map<String, String> attrs = new HashMap<String, String>();
		NamedNodeMap nodes = element.getAttributes();
		for (int i = 0; i < nodes.getLength(); i++) {
			attrs.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
		}
		return attrs;
	}
}
