package com.adventnet.appmanager.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.XML;

/**
 * The REST servlet's answer bodies.
 */
public class APIResponseUtil {

	/**
	 * The body the REST servlet answers with: XML when the URI holds "xml" (in any case), else JSON, carrying the URI,
	 * the response code, the status (failure for an error) and the message.
	 */
	public static String generateXML(HttpServletRequest request, HttpServletResponse response, String message, String code, boolean isError) {
		String uri = request.getRequestURI();
		String status = isError ? "failure" : "success";
		if (uri.toLowerCase().contains("xml")) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apm-response uri=\"" + XML.escape(uri) + "\">\n<result>\n<response response-code=\"" + XML.escape(code)
					+ "\" status=\"" + status + "\">\n<message>" + XML.escape(message) + "</message>\n</response>\n</result>\n</apm-response>";
		}
		JSONObject json = new JSONObject();
		json.put("uri", uri);
		json.put("response-code", code);
		json.put("status", status);
		json.put("message", message);
		return json.toString();
	}
}
