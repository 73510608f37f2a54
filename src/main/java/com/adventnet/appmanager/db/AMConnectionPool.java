package com.adventnet.appmanager.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The program's database connection, from the JDBC URL in the system property am.db.url. H2 runs the
 * schema script on the classpath when the database is opened.
 */
public class AMConnectionPool {

	private static final String DEFAULT_URL = "jdbc:h2:mem:apm;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:/am_schema.sql'";

	private static Connection connection;

	private static synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(System.getProperty("am.db.url", DEFAULT_URL));
		}
		return connection;
	}

	public static PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql);
	}

	public static ResultSet executeQuery(PreparedStatement ps) throws SQLException {
		return ps.executeQuery();
	}

	public static void closeResultSetandPrepStmt(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
