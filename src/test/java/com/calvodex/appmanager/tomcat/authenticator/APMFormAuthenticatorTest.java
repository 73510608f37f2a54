package com.calvodex.appmanager.tomcat.authenticator;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.calvodex.appmanager.TestServer;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.realm.GenericPrincipal;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class APMFormAuthenticatorTest {

	// SHA-256 hex of "admin": every user here has the password admin
	private static final String HASH = "8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918";

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	private static String user(String name, String group) throws Exception {
		TestServer.update("INSERT INTO AM_UserPasswordTable (USERNAME, PASSWORD) VALUES (?, ?)", name, HASH);
		TestServer.update("INSERT INTO AM_UserGroupTable (USERNAME, GROUPNAME) VALUES (?, ?)", name, group);
		return name;
	}

	private static void config(String name, String value) throws Exception {
		TestServer.update("UPDATE AM_GLOBALCONFIG SET VALUE = ? WHERE NAME = ?", value, name);
	}

	static int audits(String user, String details) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT COUNT(*) FROM AM_INCORRECTLOGIN_AUDIT WHERE USERNAME = ? AND DETAILS = ?");
		ps.setString(1, user);
		ps.setString(2, details);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		return n;
	}

	private static boolean welcome(TestServer b, String user) throws Exception {
		return b.get("/index.jsp").body().contains("Welcome " + user);
	}

	private static String enc(byte[] key, String value) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] ct = c.doFinal(value.getBytes("UTF-8"));
		byte[] all = new byte[16 + ct.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(ct, 0, all, 16, ct.length);
		return URLEncoder.encode(Base64.getEncoder().encodeToString(all), "UTF-8");
	}

	@Test
	void signInLandsOnPageFirstAsked() throws Exception {
		user("faSign", "OPERATOR");
		TestServer b = new TestServer();
		assertTrue(b.get("/index.jsp").body().contains("j_security_check"));
		HttpResponse<String> r = b.post("/j_security_check", "j_username=faSign&j_password=admin");
		assertEquals(303, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/index.jsp"));
		assertTrue(welcome(b, "faSign"));
	}

	@Test
	void failedSignInShowsErrorPageAndIsAudited() throws Exception {
		user("faFail", "OPERATOR");
		TestServer b = new TestServer();
		b.get("/index.jsp", "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:120.0) Gecko/20100101 Firefox/120.0");
		assertTrue(b.post("/j_security_check", "j_username=faFail&j_password=wrong", "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:120.0) Gecko/20100101 Firefox/120.0").body().contains("Invalid user name or password."));
		new TestServer().signIn("faNobody", "admin");
		assertEquals(1, audits("faNobody", "am.webclient.UM.session.incorrect.username"));
		PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT BROWSER, OS, HOSTNAME FROM AM_INCORRECTLOGIN_AUDIT WHERE USERNAME = 'faFail' AND DETAILS = 'am.webclient.UM.session.incorrect.password'");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("Firefox Windows", rs.getString(1) + " " + rs.getString(2));
		assertNotNull(rs.getString(3));
		AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
	}

	@Test
	void lockoutAndAdminRestriction() throws Exception {
		user("faLock", "OPERATOR");
		for (int i = 0; i < 5; i++) {
			new TestServer().signIn("faLock", "wrong");
		}
		assertTrue(new TestServer().signIn("faLock", "admin").body().contains("The account faLock is locked"));
		user("faRestricted", "OPERATOR");
		TestServer.update("UPDATE AM_UserPasswordTable SET LOGINRESTRICTED = TRUE WHERE USERNAME = 'faRestricted'");
		assertTrue(new TestServer().signIn("faRestricted", "admin").body().contains("faRestricted is restricted by the administrator"));
	}

	@Test
	void lockOpensWhenPeriodHasPassed() throws Exception {
		user("faUnlock", "OPERATOR");
		for (int i = 0; i < 5; i++) {
			new TestServer().signIn("faUnlock", "wrong");
		}
		config("am.account.lockout.period", "0");
		try {
			TestServer b = new TestServer();
			assertEquals(303, b.signIn("faUnlock", "admin").statusCode());
			assertTrue(welcome(b, "faUnlock"));
		} finally {
			config("am.account.lockout.period", "30");
		}
	}

	@Test
	void captchaRequiredAfterFailures() throws Exception {
		user("faCaptcha", "OPERATOR");
		config("am.login.captcha.enabled", "true");
		try {
			for (int i = 0; i < 3; i++) {
				new TestServer().signIn("faCaptcha", "wrong");
			}
			assertTrue(new TestServer().signIn("faCaptcha", "admin").body().contains("Captcha verification failed"));
			assertEquals(1, audits("faCaptcha", "am.webclient.login.captcha.failed"));
			TestServer b = new TestServer();
			b.get("/index.jsp");
			assertEquals(303, b.post("/j_security_check", "j_username=faCaptcha&j_password=admin&captchaDigest=d1").statusCode());
			assertTrue(welcome(b, "faCaptcha"));
		} finally {
			config("am.login.captcha.enabled", "false");
		}
	}

	@Test
	void singleUserSession() throws Exception {
		user("faSingle", "OPERATOR");
		config("am.singleusersession.enabled", "true");
		try {
			TestServer first = new TestServer();
			first.signIn("faSingle", "admin");
			TestServer second = new TestServer();
			String location = second.signIn("faSingle", "admin").headers().firstValue("Location").get();
			assertTrue(location.contains("errType=duplicatesession"), location);
			assertTrue(second.get(location).body().contains("faSingle is already signed in from"));
			assertTrue(welcome(first, "faSingle"));
			config("am.singleusersession.behavior", "AllowLatestLogin");
			TestServer latest = new TestServer();
			latest.signIn("faSingle", "admin");
			assertTrue(welcome(latest, "faSingle"));
			assertFalse(welcome(first, "faSingle"));
		} finally {
			config("am.singleusersession.enabled", "false");
			config("am.singleusersession.behavior", "RestrictLatestLogin");
		}
	}

	@Test
	void samlSignIn() throws Exception {
		user("faSaml", "OPERATOR");
		TestServer b = new TestServer();
		b.get("/index.jsp");
		assertTrue(b.get("/samlLogin").body().contains("name=\"username\""));
		assertTrue(b.post("/samlLogin", "username=faSaml").headers().firstValue("Location").get().endsWith("/AuthenticationHandler"));
		assertTrue(b.get("/AuthenticationHandler").headers().firstValue("Location").get().endsWith("/index.jsp"));
		assertTrue(welcome(b, "faSaml"));
		config("am.saml.enabled", "true");
		config("am.saml.otherauth.allowed", "false");
		try {
			assertFalse(new TestServer().signIn("faSaml", "admin").statusCode() == 303);
			assertEquals(1, audits("faSaml", "am.webclient.usermanagement.saml.disable.other.auth.audit"));
		} finally {
			config("am.saml.enabled", "false");
			config("am.saml.otherauth.allowed", "true");
		}
	}

	@Test
	void pluginSignInWithEncryptedUserName() throws Exception {
		user("faPlugin", "OPERATOR");
		byte[] key = "EarKeyForTests16".getBytes("UTF-8");
		System.setProperty("am.plugin", "true");
		System.setProperty("am.plugin.earkey", "EarKeyForTests16");
		config("am.tfa.enabled", "true");
		try {
			// the parent program signed the user in: any password, and no second factor
			TestServer b = new TestServer();
			b.get("/index.jsp");
			assertEquals(303, b.post("/j_security_check", "fromOPM=true&j_password=notTheUsers&j_username=" + enc(key, "faPlugin")).statusCode());
			assertTrue(welcome(b, "faPlugin"));
			config("am.tfa.enabled", "false");
			// fromOPM holds for its own request only: plain sign-ins on the same worker threads still work
			for (int i = 0; i < 12; i++) {
				b = new TestServer();
				b.get("/index.jsp");
				b.post("/j_security_check", "fromOPM=true&j_password=&j_username=" + enc(key, "faPlugin"));
				b = new TestServer();
				b.signIn("faPlugin", "admin");
				assertTrue(welcome(b, "faPlugin"));
			}
			b = new TestServer();
			b.get("/index.jsp");
			assertTrue(b.post("/j_security_check", "fromOPM=true&j_password=admin&j_username=notEncrypted").body().contains("The user token could not be decrypted."));
			assertTrue(b.post("/j_security_check", "fromOPM=true&j_password=admin&j_username=" + enc(key, "faNoSuchUser")).body().contains("The user does not exist."));
		} finally {
			config("am.tfa.enabled", "false");
			System.clearProperty("am.plugin");
			System.clearProperty("am.plugin.earkey");
		}
	}

	@Test
	void encryptedCredentials() throws Exception {
		user("faWaf", "OPERATOR");
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair pair = g.generateKeyPair();
		File pem = File.createTempFile("apm-private", ".pem");
		pem.deleteOnExit();
		Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes("US-ASCII"));
		System.setProperty("am.rsa.privatekey.file", pem.getPath());
		try {
			byte[] aes = new byte[16];
			new SecureRandom().nextBytes(aes);
			String wafKey = URLEncoder.encode(Base64.getEncoder().encodeToString(rsa(pair.getPublic(), aes)), "UTF-8");
			TestServer b = new TestServer();
			b.get("/index.jsp");
			assertEquals(303, b.post("/j_security_check", "Waf-Encryption-Key=" + wafKey + "&j_username=" + enc(aes, "faWaf") + "&j_password=" + enc(aes, "admin")).statusCode());
			assertTrue(welcome(b, "faWaf"));
		} finally {
			System.clearProperty("am.rsa.privatekey.file");
		}
	}

	private static byte[] rsa(PublicKey key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		return c.doFinal(data);
	}

	@Test
	void outsideBusinessHoursRefusedWithoutAudit() throws Exception {
		user("faHours", "OPERATOR");
		TestServer.update("UPDATE AM_UserPasswordTable SET BUSINESSHOURS = ? WHERE USERNAME = 'faHours'", LocalTime.now().getHour() < 12 ? "13:00-14:00" : "01:00-02:00");
		assertTrue(new TestServer().signIn("faHours", "admin").body().contains("Invalid user name or password."));
		assertEquals(0, audits("faHours", "am.webclient.UM.session.incorrect.password"));
	}

	@Test
	void domainAdminWithoutPermissionGetsOperatorRole() throws Exception {
		user("faDomain", "ADMIN");
		TestServer.update("INSERT INTO AM_DOMAINCONTROLLERS (ID, PERMISSION) VALUES (9001, 0)");
		TestServer.update("INSERT INTO AM_DOMAINUSER_MAPPER (DOMAINID, USERID) SELECT 9001, USERID FROM AM_UserPasswordTable WHERE USERNAME = 'faDomain'");
		assertArrayEquals(new String[] { "OPERATOR" }, ((GenericPrincipal) APMFormAuthenticator.samlAuthenticate("faDomain")).getRoles());
		TestServer b = new TestServer();
		b.signIn("faDomain", "admin");
		assertTrue(welcome(b, "faDomain"));
	}

	@Test
	void signInPostWithoutSessionIsRefused() throws Exception {
		user("faNoSession", "OPERATOR");
		assertEquals(408, new TestServer().post("/j_security_check", "j_username=faNoSession&j_password=admin").statusCode());
		assertEquals(1, audits("faNoSession", "am.webclient.UM.session.expired"));
	}
}
