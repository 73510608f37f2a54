package com.calvodex.appmanager;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.PreparedStatement;

import org.apache.catalina.startup.Catalina;

/**
 * Starts the shipped server (target/server, conf/server.xml) once in this JVM, and talks HTTP to it as a browser
 * with its own cookies.
 */
public class TestServer {

	public static final String HTTP = "http://localhost:8080";
	public static final File BASE = new File(System.getProperty("catalina.base"));

	private static Catalina catalina;

	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();

	public static synchronized void start() throws Exception {
		if (catalina != null) {
			return;
		}
		System.setProperty("am.crypt.key", "ApmCryptKey2026!");
		System.setProperty("am.siem.file", new File(BASE, "logs/siem.log").getPath());
		catalina = new Catalina();
		catalina.setAwait(false);
		catalina.load();
		catalina.start();
	}

	/**
	 * Runs an update on the server's database.
	 */
	public static void update(String sql, Object... params) throws Exception {
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(null, ps);
		}
	}

	/**
	 * The text of the newest log file whose name starts with the prefix.
	 */
	public static String log(String prefix) throws Exception {
		File newest = null;
		for (File f : new File(BASE, "logs").listFiles()) {
			if (f.getName().startsWith(prefix) && (newest == null || f.lastModified() > newest.lastModified())) {
				newest = f;
			}
		}
		return newest == null ? "" : new String(Files.readAllBytes(newest.toPath()), "UTF-8");
	}

	public HttpResponse<String> get(String path, String... headers) throws Exception {
		return send(HttpRequest.newBuilder(uri(path)).GET(), headers);
	}

	/**
	 * Posts a form; the body is url-encoded already.
	 */
	public HttpResponse<String> post(String path, String form, String... headers) throws Exception {
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)), headers);
	}

	/**
	 * Asks for the home page, then signs in through the login form; answers the sign-in's response.
	 */
	public HttpResponse<String> signIn(String user, String password) throws Exception {
		get("/index.jsp");
		return post("/j_security_check", "j_username=" + user + "&j_password=" + password);
	}

	private HttpResponse<String> send(HttpRequest.Builder builder, String... headers) throws Exception {
		for (int i = 0; i + 1 < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static URI uri(String path) {
		return URI.create(path.startsWith("http") ? path : HTTP + path);
	}
}
