/*
 * Checks the HTTPS connector whose keystore password is stored encrypted. Against the started
 * server, port 8443 answers with the login form. A protocol given a keystore password that doesn't
 * decrypt reports the password "appmanager" instead.
 */
package com.calvodex.appmanager.tomcatagent.http11;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.TestServer;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class EncryptedHttp11NioProtocolTest {

	// the server's crypt key is set, so the value below fails to decrypt rather than finding no key
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void httpsConnectorOpensWithEncryptedKeystorePassword() throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Accepts any certificate chain and any host name, so the test checks only that the
		// connector opens.
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:8443/index.jsp").openConnection();
		c.setSSLSocketFactory(ssl.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		assertEquals(200, c.getResponseCode());
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes the whole response one token.
			assertTrue(s.useDelimiter("\\A").next().contains("j_security_check"));
		}
	}

	@Test
	void valueThatDoesNotDecryptFallsBack() {
		EncryptedHttp11NioProtocol protocol = new EncryptedHttp11NioProtocol();
		protocol.setKeystorePass("not-encrypted");
		// The value doesn't decrypt, so the getter returns the fallback password instead of the
		// raw value.
		assertEquals("appmanager", protocol.getKeystorePass());
	}
}
