/*
 * Tests APMAccessLogValve through the running server and by direct calls. Secret query values are
 * masked in the access log, the signed-in user name is logged, masked lines are copied to siem.log
 * and to property-change listeners, and UserElement picks the user attribute in order. Log files
 * are written after the response, so every check through the server polls with await.
 */
package org.apache.catalina.valves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.TestServer;

import java.beans.PropertyChangeListener;
import java.io.CharArrayWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.catalina.connector.Request;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class APMAccessLogValveTest {

	/**
	 * A 32-character value whose masked forms show which parts are kept.
	 */
	private static final String HEX = "0123456789abcdef0123456789abcdef";
	private static final File SIEM = new File(TestServer.BASE, "logs/siem.log");

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Polls up to 50 times with 100 ms pauses, about 5 s. The condition is then asserted once
	 * more, so a timeout fails the test.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 50 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private static String siem() throws Exception {
		// Returns an empty string until the file has been written.
		return SIEM.exists() ? new String(Files.readAllBytes(SIEM.toPath()), "UTF-8") : "";
	}

	@Test
	void secretsAreMaskedInTheLogLine() throws Exception {
		new TestServer().get("/?apikey=" + HEX + "&reset_password_token=Ab12Cd34Ef56Gh78Ij90Kl12Mn34Op56&instance_id=HK_" + HEX + "&keep=" + HEX);
		// The apikey and reset_password_token values are fully masked. The instance_id keeps HK_
		// and its first 16 characters, and keep is left as it is.
		String masked = "/?apikey=****&reset_password_token=****&instance_id=HK_0123456789abcdef****&keep=" + HEX;
		await(() -> TestServer.log("localhost_access_log").contains(masked));
		assertFalse(TestServer.log("localhost_access_log").contains("apikey=" + HEX));
	}

	@Test
	void signedInUserIsLogged() throws Exception {
		TestServer browser = new TestServer();
		browser.signIn("admin", "admin");
		browser.get("/index.jsp?user=logged");
		// The user name stands just before the bracketed time.
		await(() -> TestServer.log("localhost_access_log").contains(" admin [") && TestServer.log("localhost_access_log").contains("GET /index.jsp?user=logged"));
	}

	@Test
	void maskedLinesGoToSiemAndListeners() throws Exception {
		List<Object> events = new ArrayList<Object>();
		PropertyChangeListener listener = event -> events.add(event.getNewValue());
		APMAccessLogValve.addPropertyChangeListener(listener);
		new TestServer().get("/?siem=on&apikey=" + HEX);
		await(() -> siem().contains("GET /?siem=on&apikey=**** "));
		// Each copied line ends in a single line separator, never a blank line.
		assertFalse(siem().contains(System.lineSeparator() + System.lineSeparator()), siem());
		await(() -> events.toString().contains("siem=on&apikey=****"));
		APMAccessLogValve.removePropertyChangeListener(listener);

		// Without am.siem.file, lines go neither to siem.log nor to listeners. The old value is
		// saved and put back in the finally block.
		String siemFile = System.clearProperty("am.siem.file");
		try {
			new TestServer().get("/?siem=off");
			await(() -> TestServer.log("localhost_access_log").contains("/?siem=off"));
			assertFalse(siem().contains("siem=off"));
			assertFalse(events.toString().contains("siem=off"));
		} finally {
			System.setProperty("am.siem.file", siemFile);
		}
	}

	@Test
	void userElementTakesAttributesInOrder() throws Exception {
		// A bare Catalina request with a coyote request, enough to carry attributes.
		Request request = new Request(null);
		request.setCoyoteRequest(new org.apache.coyote.Request());
		request.setAttribute("request.itom.username", "itom");
		assertEquals("itom", element(request));
		// Once both attributes are set, the apm one wins over the itom one; a null request gives
		// "-".
		request.setAttribute("request.apm.usernameforaccesslogs", "apm");
		assertEquals("apm", element(request));
		assertEquals("-", element(null));
	}

	private static String element(Request request) {
		CharArrayWriter buf = new CharArrayWriter();
		new APMAccessLogValve.UserElement().addElement(buf, null, request, null, 0);
		return buf.toString();
	}
}
