/*
 * Tests two-factor sign-in through the started test server, with GreenMail catching the OTP mails
 * the server sends. Before each test the server is started and two-factor sign-in is switched on
 * in the global config table; after each test the type, timeout, SMTP port and on/off values are
 * set back. The user helper inserts a user with a hashed password and, if asked, an already
 * configured TOTP secret. The otp helper posts a form to j_security_check and then reads the page
 * it leads to. The code helper computes the TOTP a phone app would show, so a test can answer the
 * server as a real user would.
 */
package com.calvodex.appmanager.tomcat.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appmanager.TestServer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Two-factor sign-in through the started server: the TOTP app, the mail OTP, switched off; then a replayed code,
 * the attempt lock, the resend lock, a trusted browser and the first-factor timeout.
 */
public class TwoFactorLoginTest {

	/**
	 * Catches the mail the server sends; mailType points the server's SMTP port at this server.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * Password of every user the tests create; user() stores its SHA-256 hex digest.
	 */
	private static final String PW = "Tfa#Pass1";
	/**
	 * Secret given to users created as configured, so code() can compute the codes the server
	 * expects.
	 */
	private static final String SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";
	/**
	 * Changes one global config value; the value comes first, then the name.
	 */
	private static final String CONFIG = "UPDATE AM_GLOBALCONFIG SET VALUE = ? WHERE NAME = ?";

	@BeforeEach
	public void tfaOn() throws Exception {
		TestServer.start();
		TestServer.update(CONFIG, "true", "am.tfa.enabled");
	}

	@AfterEach
	public void restore() throws Exception {
		// Tests change these values, so they are set back here to keep later tests on the
		// defaults.
		TestServer.update(CONFIG, "false", "am.tfa.enabled");
		TestServer.update(CONFIG, "TOTP", "am.tfa.type");
		TestServer.update(CONFIG, "300", "am.tfa.firstfactor.timeout");
		TestServer.update(CONFIG, "25", "am.smtp.port");
	}

	@Test
	public void totpAppIsSetUpFromTheShownSecretThenAsked() throws Exception {
		// No secret row is created, so the first sign-in shows the setup page with a QR image and
		// the secret.
		user("tfa_totp", null, false);
		TestServer b = new TestServer();
		b.signIn("tfa_totp", PW);
		String setup = b.get("/index.jsp").body();
		assertTrue(setup.contains("src=\"data:image/png;base64,"), setup);
		// Captures the 32-character Base32 secret the page shows; the code is computed from it.
		Matcher m = Pattern.compile("id=\"secret\">([A-Z2-7]{32})<").matcher(setup);
		assertTrue(m.find(), setup);
		assertTrue(setup.contains("otpauth://totp/APM:tfa_totp?secret=" + m.group(1)), setup);
		assertTrue(otp(b, "two_factor_password=" + code(m.group(1), 0)).contains("Welcome tfa_totp"));

		// A second browser gets only the code field, because the setup above marked the app as
		// configured.
		TestServer later = new TestServer();
		later.signIn("tfa_totp", PW);
		String page = later.get("/index.jsp").body();
		assertTrue(page.contains("name=\"two_factor_password\""), page);
		assertFalse(page.contains("id=\"secret\""), page);
	}

	@Test
	public void mailOTPIsSentToTheUserAndSignsIn() throws Exception {
		user("tfa_mail", "tfa.mail@example.com", false);
		mailType();
		TestServer b = new TestServer();
		b.signIn("tfa_mail", PW);
		// Before any mail is sent, the page only offers to send one.
		assertTrue(b.get("/index.jsp").body().contains("sendOTP()"));
		assertEquals(200, b.post("/j_security_check", "action=resendOTP").statusCode());
		String page = b.get("/index.jsp").body();
		assertTrue(page.contains("The OTP has been sent.") && page.contains("id=\"mailid\""), page);
		// The page must not show the user's mail address.
		assertFalse(page.contains("tfa.mail@example.com"), page);
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertEquals("tfa.mail@example.com", msg.getAllRecipients()[0].toString());
		// The first standalone six-digit number in the body is taken as the OTP.
		Matcher m = Pattern.compile("\\b\\d{6}\\b").matcher(GreenMailUtil.getBody(msg));
		assertTrue(m.find());
		assertTrue(otp(b, "two_factor_password=" + m.group()).contains("Welcome tfa_mail"));
	}

	@Test
	public void passwordAloneSignsInWhenTwoFactorIsOff() throws Exception {
		user("tfa_off", null, true);
		TestServer.update(CONFIG, "false", "am.tfa.enabled");
		TestServer b = new TestServer();
		b.signIn("tfa_off", PW);
		assertTrue(b.get("/index.jsp").body().contains("Welcome tfa_off"));

		TestServer.update(CONFIG, "true", "am.tfa.enabled");
		// With two-factor sign-in on in the config, this system property alone lets the password
		// sign in. It is cleared in the finally block so later tests see two-factor sign-in again.
		System.setProperty("am.tfa.disabled", "true");
		try {
			TestServer c = new TestServer();
			c.signIn("tfa_off", PW);
			assertTrue(c.get("/index.jsp").body().contains("Welcome tfa_off"));
		} finally {
			System.clearProperty("am.tfa.disabled");
		}
	}

	@Test
	public void replayedCodeIsRefused() throws Exception {
		user("tfa_replay", null, true);
		// The code is computed once, so both browsers send the very same value.
		String used = code(SECRET, 0);
		TestServer b = new TestServer();
		b.signIn("tfa_replay", PW);
		assertTrue(otp(b, "two_factor_password=" + used).contains("Welcome tfa_replay"));

		TestServer c = new TestServer();
		c.signIn("tfa_replay", PW);
		String page = otp(c, "two_factor_password=" + used);
		assertTrue(page.contains("Invalid or already used OTP."), page);
		// Exactly one incorrect-OTP audit entry is recorded for the user.
		assertEquals(1, APMFormAuthenticatorTest.audits("tfa_replay", "am.webclient.UM.session.incorrect.otp"));
		// A code one 30 s step ahead is accepted. This shows the refusal above came from reuse,
		// not from the browser.
		assertTrue(otp(c, "two_factor_password=" + code(SECRET, 1)).contains("Welcome tfa_replay"));
	}

	@Test
	public void tooManyWrongCodesLockTheOTP() throws Exception {
		user("tfa_lock", null, true);
		TestServer b = new TestServer();
		b.signIn("tfa_lock", PW);
		for (int i = 0; i < 5; i++) {
			// Each value is "bad" plus a digit, never a valid code.
			otp(b, "two_factor_password=bad" + i);
		}
		// Once locked, even the right code gets the lock message.
		String page = otp(b, "two_factor_password=" + code(SECRET, 0));
		assertTrue(page.contains("Too many wrong OTPs. Please try again in"), page);
		assertFalse(page.contains("Welcome"), page);
	}

	@Test
	public void tooManyResendsLockTheMailOTP() throws Exception {
		user("tfa_resend", "tfa.resend@example.com", false);
		mailType();
		TestServer b = new TestServer();
		b.signIn("tfa_resend", PW);
		for (int i = 0; i < 6; i++) {
			b.post("/j_security_check", "action=resendOTP");
		}
		// the resend lock shows its own message only, on the page after the resend and on later ones
		for (int i = 0; i < 2; i++) {
			String page = b.get("/index.jsp").body();
			assertTrue(page.contains("Too many OTP resends.") && !page.contains("Too many wrong OTPs."), page);
		}
		// Waits until at least five mails have arrived. The code from the fifth one is refused
		// while the resend lock holds.
		assertTrue(smtp.waitForIncomingEmail(5000, 5));
		Matcher m = Pattern.compile("\\b\\d{6}\\b").matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[4]));
		assertTrue(m.find());
		assertFalse(otp(b, "two_factor_password=" + m.group()).contains("Welcome"));
	}

	@Test
	public void trustedBrowserSkipsTheOTP() throws Exception {
		user("tfa_trust", null, true);
		TestServer b = new TestServer();
		b.signIn("tfa_trust", PW);
		// Takes the first Set-Cookie value whose name starts with APM-TFA-. When there is none, it
		// falls back to "none;", so the assertion prints it and the cut at ';' below still finds a
		// separator.
		String cookie = b.post("/j_security_check", "trustBrowser=on&two_factor_password=" + code(SECRET, 0)).headers().allValues("Set-Cookie").stream()
				.filter(v -> v.startsWith("APM-TFA-")).findFirst().orElse("none;");
		assertTrue(cookie.startsWith("APM-TFA-"), cookie);

		TestServer c = new TestServer();
		c.get("/index.jsp");
		// Sends only the name=value part of the cookie, up to the first ';', together with the
		// password and no code.
		c.post("/j_security_check", "j_username=tfa_trust&j_password=" + PW, "Cookie", cookie.substring(0, cookie.indexOf(';')));
		assertTrue(c.get("/index.jsp").body().contains("Welcome tfa_trust"));
	}

	@Test
	public void otpAfterTheFirstFactorTimeoutIsRefused() throws Exception {
		user("tfa_slow", null, true);
		// Together with the 1500 ms sleep, a value of 1 lets the first factor lapse before the
		// code is sent.
		TestServer.update(CONFIG, "1", "am.tfa.firstfactor.timeout");
		TestServer b = new TestServer();
		b.signIn("tfa_slow", PW);
		Thread.sleep(1500);
		String page = otp(b, "two_factor_password=" + code(SECRET, 0));
		assertTrue(page.contains("Password login timed out."), page);
		assertFalse(page.contains("Welcome"), page);
	}

	private static void user(String name, String mail, boolean configured) throws Exception {
		StringBuilder hash = new StringBuilder();
		// Two lowercase hex digits per byte, which gives 64 characters for the 32-byte digest.
		for (byte x : MessageDigest.getInstance("SHA-256").digest(PW.getBytes("UTF-8"))) {
			hash.append(String.format("%02x", x));
		}
		TestServer.update("INSERT INTO AM_UserPasswordTable (USERNAME, PASSWORD, EMAILID) VALUES (?, ?, ?)", name, hash.toString(), mail);
		TestServer.update("INSERT INTO AM_UserGroupTable (USERNAME, GROUPNAME) VALUES (?, 'OPERATOR')", name);
		if (configured) {
			// Uses the USERID the insert above assigned and marks the app as configured, so
			// sign-in asks for the code straight away.
			TestServer.update("INSERT INTO AM_USER_TFA (USERID, SECRET, APPCONFIGURED) SELECT USERID, ?, TRUE FROM AM_UserPasswordTable WHERE USERNAME = ?", SECRET, name);
		}
	}

	private static void mailType() throws Exception {
		TestServer.update(CONFIG, "EMAIL", "am.tfa.type");
		TestServer.update(CONFIG, String.valueOf(smtp.getSmtp().getPort()), "am.smtp.port");
	}

	/** Posts the OTP form, then answers the page the redirect leads to. */
	private static String otp(TestServer b, String form) throws Exception {
		// The redirect answer is ignored; the page is read with a separate GET.
		b.post("/j_security_check", form);
		return b.get("/index.jsp").body();
	}

	/** RFC 6238 code of a 32-character Base32 secret, this many 30 s steps ahead of now. */
	private static String code(String secret, int ahead) throws Exception {
		// The leading 1 bit keeps leading zero bits when BigInteger parses the string. The 161
		// bits give 21 bytes, 0x01 followed by the 20 key bytes, and the copy from index 1 to 21
		// keeps just the key.
		StringBuilder bits = new StringBuilder("1");
		for (char ch : secret.toCharArray()) {
			// Each Base32 character becomes its index 0 to 31, padded to five bits; for example
			// 'C' is 2, which gives 00010.
			bits.append(String.format("%5s", Integer.toBinaryString("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch))).replace(' ', '0'));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(Arrays.copyOfRange(new BigInteger(bits.toString(), 2).toByteArray(), 1, 21), "HmacSHA1"));
		// The counter is the epoch milliseconds divided by 30000, plus ahead, as an 8-byte
		// big-endian long. For example, 90000 ms with ahead 1 gives step 4.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + ahead).array());
		// The low 4 bits of the last byte pick an offset from 0 to 15. Four bytes are read from
		// there, the sign bit is cleared, and the value is taken modulo 10^6 and zero-padded, so
		// 123 becomes 000123.
		return String.format("%06d", (ByteBuffer.wrap(h, h[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000);
	}
}
