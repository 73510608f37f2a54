package com.adventnet.appmanager.tomcatagent.ver5.valve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.util.FormatUtil;
import com.calvodex.appmanager.TestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The error report valve in the started server: error pages, the answers to security filter rejections per client,
 * and what a rejection leaves in the filter log and the tracker.
 */
class CustomErrorReportValveTest {

	private static final String APIKEY = "0123456789abcdef0123456789abcdef";
	private static final Logger filterLogger = Logger.getLogger("com.adventnet.appmanager.logging.AMLog.filterDebug");
	private static final List<String> filterLog = new CopyOnWriteArrayList<String>();

	private final TestServer browser = new TestServer();

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		filterLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				filterLog.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		TestServer.update("INSERT INTO AM_UserPasswordTable (USERNAME, PASSWORD, APIKEY) VALUES (?, ?, ?)", "evapiuser", "x", APIKEY);
		TestServer.update("INSERT INTO AM_UserGroupTable (USERNAME, GROUPNAME) VALUES (?, ?)", "evapiuser", "OPERATOR");
	}

	@Test
	void errorPagesPerStatus() throws Exception {
		HttpResponse<String> r = browser.get("/no/such/page.do");
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains(FormatUtil.getString("am.webclient.error404.message")));
		r = browser.post("/manageConfMons.do?method=createMonitor", "type=MySQL&host=db1&port=x");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains(FormatUtil.getString("am.webclient.common.invalid.request")));
		// any other status gets Tomcat's own report: a bad jsp_precompile value makes the JSP servlet fail
		r = browser.get("/jsp/formpages/Error404.jsp?jsp_precompile=bad");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("HTTP Status 500"), r.body());
	}

	@Test
	void restApiAnswersFirstErrorWithContentTypeByUri() throws Exception {
		HttpResponse<String> r = browser.get("/api/json/ListMonitors?resourceid=abc&bogus=1");
		assertEquals(400, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		JSONObject body = new JSONObject(r.body());
		assertEquals("4008", body.get("response-code"));
		assertEquals(FormatUtil.getString("webclient.api.security.PATTERN_NOT_MATCHED", "resourceid"), body.get("message"));
		r = browser.get("/api/xml/ListMonitors?resourceid=1&" + URLEncoder.encode("имя", "UTF-8") + "=1");
		assertEquals("text/xml;charset=UTF-8", r.headers().firstValue("Content-Type").get());
		assertTrue(r.body().contains("<message>" + FormatUtil.getString("webclient.api.security.EXTRA_PARAM_FOUND", "имя") + "</message>"), r.body());
	}

	@Test
	void apiV2AndV3AnswerOneEntryPerError() throws Exception {
		HttpResponse<String> r = browser.get("/api/v3/monitors?resourceid=x&displayname=" + "a".repeat(60));
		assertEquals(400, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/json"));
		JSONArray errors = new JSONObject(r.body()).getJSONArray("errors");
		assertEquals(2, errors.length());
		assertEquals("PATTERN_NOT_MATCHED", errors.getJSONObject(0).get("code"));
		assertEquals("MORE_THAN_MAX_LENGTH", errors.getJSONObject(1).get("code"));
		r = browser.get("/api/v3/monitors?resourceid=1&" + URLEncoder.encode("όνομα", "UTF-8") + "=1");
		assertEquals("application/json;charset=UTF-8", r.headers().firstValue("Content-Type").get());
		assertTrue(r.body().contains(FormatUtil.getString("webclient.api.security.EXTRA_PARAM_FOUND", "όνομα")), r.body());
		r = browser.get("/api/v2/monitors?resourceid=1&bogus=1");
		assertEquals("EXTRA_PARAM_FOUND", new JSONObject(r.body()).getJSONArray("errors").getJSONObject(0).get("code"));
		r = browser.get("/api/v3/client/monitors");
		JSONObject error = new JSONObject(r.body()).getJSONArray("errors").getJSONObject(0);
		assertEquals("UNAUTHORISED", error.get("code"));
		assertEquals(FormatUtil.getString("am.webclient.api.common.error.CLIENT_USER_UNAUTHENTICATED"), error.get("message"));
	}

	@Test
	void recorderGetsFirstErrorOnly() throws Exception {
		HttpResponse<String> r = browser.post("/manageConfMons.do?method=createMonitor", "type=MySQL&host=bad!&port=x&fromRecorder=true");
		JSONObject body = new JSONObject(r.body());
		assertEquals("PATTERN_NOT_MATCHED", body.get("errorMsg"));
		assertEquals("host", body.get("params"));
	}

	@Test
	void jsonFeedGetsItsWarning() throws Exception {
		HttpResponse<String> r = browser.get("/jsonfeed.do?publishkey=bad!");
		assertEquals(400, r.statusCode());
		JSONObject body = new JSONObject(r.body());
		assertEquals(FormatUtil.getString("am.webclient.publishkey.jsonfeed.warning"), body.get(FormatUtil.getString("webclient.topo.addnoderesult.message")));
	}

	@Test
	void monitorFormsGoBackByReferrerAndType() throws Exception {
		String createForm = TestServer.HTTP + "/manageConfMons.do?method=createMonitor&type=MySQL";
		HttpResponse<String> r = browser.post("/manageConfMons.do?method=createMonitor", "type=MySQL&host=bad!&port=x", "Referer", createForm);
		assertEquals(302, r.statusCode());
		assertEquals(createForm + "&exparam=host,port", r.headers().firstValue("Location").get());
		r = browser.post("/adminAction.do?method=configureHostDiscovery", "type=WEB:80&host=bad!&port=x", "Referer", TestServer.HTTP + "/showHostDiscovery.do");
		assertEquals("/adminAction.do?method=reloadHostDiscoveryForm&type=WEB:80&restype=WEB-server&haid=null&exparam=Host Name,Port", r.headers().firstValue("Location").get());
		String editForm = TestServer.HTTP + "/manageConfMons.do?method=updateMonitor&resourceid=5";
		r = browser.post("/manageConfMons.do?method=updateMonitor", "resourceid=5&montype=MySQL&port=x", "Referer", editForm);
		assertEquals("/manageConfMons.do?haid=null&method=editMonitor&resourceid=5&type=MySQL&exparam=port", r.headers().firstValue("Location").get());
		r = browser.post("/testCredential.do?method=testCredentialForConfMonitors", "resourceid=5&montype=Apache-server&port=x", "Referer", editForm);
		assertEquals("/manageConfMons.do?haid=null&method=editPreConfMonitor&resourceid=5&type=Apache-server&exparam=port", new JSONObject(r.body()).get("redirect_url"));
		// an action rule with json-error-response answers the first error as V3 JSON with its parameter
		r = browser.post("/adminAction.do?method=saveMailServer", "host=bad!&port=x", "Referer", createForm);
		JSONArray errors = new JSONObject(r.body()).getJSONArray("errors");
		assertEquals(1, errors.length());
		assertEquals("host", errors.getJSONObject(0).get("paramName"));
	}

	@Test
	void throttledResetPasswordShowsLock() throws Exception {
		HttpResponse<String> r = null;
		for (int i = 0; i < 4; i++) {
			r = browser.get("/resetPassword.do?username=evthrottle");
		}
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains(FormatUtil.getString("am.webclient.resetpassword.throttle")), r.body());
		assertTrue(r.body().contains(FormatUtil.getString("am.webclient.throttle.locked").replace("{0}.", "")), r.body());
		assertTrue(r.body().contains(FormatUtil.getString("am.webclient.throttle.lockedtime").replace("{0}.", "")), r.body());
	}

	@Test
	void rejectionLoggedOnceWithRolesAndMaskedValuesAndTracked() throws Exception {
		filterLog.clear();
		browser.get("/api/json/ListMonitors?apikey=" + APIKEY + "&resourceid=abc");
		assertEquals(1, filterLog.size());
		assertTrue(filterLog.get(0).contains("apikey=****") && !filterLog.get(0).contains(APIKEY), filterLog.get(0));
		assertTrue(filterLog.get(0).contains("User roles : [OPERATOR]"), filterLog.get(0));
		filterLog.clear();
		browser.get("/api/v3/monitors?resourceid=abc", "Authorization", "apikey " + APIKEY);
		assertTrue(filterLog.get(0).contains("User roles : [OPERATOR]"), filterLog.get(0));
		filterLog.clear();
		String form = "type=MySQL&host=db1&password=top+secret";
		browser.post("/manageConfMons.do?method=createMonitor", form);
		assertTrue(filterLog.get(0).contains("Parameter Value : ~masked~") && !filterLog.get(0).contains("top secret"), filterLog.get(0));
		long count = trackedCount();
		assertTrue(count > 0);
		browser.post("/manageConfMons.do?method=createMonitor", form);
		assertEquals(count + 1, trackedCount());
	}

	private static long trackedCount() throws Exception {
		Properties tracked = new Properties();
		try (InputStream in = new FileInputStream(new File(TestServer.BASE, "logs/tracker_errors.properties"))) {
			tracked.load(in);
		}
		for (String key : tracked.stringPropertyNames()) {
			if (key.startsWith("Security | ") && key.contains("/manageConfMons.do") && key.contains("Parameter Name: password")) {
				return Long.parseLong(tracked.getProperty(key));
			}
		}
		return 0;
	}
}
