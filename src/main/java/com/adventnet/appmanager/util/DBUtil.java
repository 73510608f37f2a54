package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * User ids and the AM_GLOBALCONFIG settings, and the queries of the program's own tables.
 */
public class DBUtil {

	public static int getUserID(String userName) {
		String userId = getValue("SELECT USERID FROM AM_UserPasswordTable WHERE USERNAME = ?", userName);
		return userId == null ? -1 : Integer.parseInt(userId);
	}

	/**
	 * The value of a AM_GLOBALCONFIG row, or null when there is none.
	 */
	public static String getGlobalConfigValue(String name) {
		return getValue("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME = ?", name);
	}

	public static boolean hasGlobalConfigValue(String name) {
		return getGlobalConfigValue(name) != null;
	}

	public static boolean getGlobalConfigValueasBoolean(String name) {
		return Boolean.parseBoolean(getGlobalConfigValue(name));
	}

	public static int getGlobalConfigValueasInt(String name, int defaultValue) {
		try {
			return Integer.parseInt(getGlobalConfigValue(name).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Adds the row, or replaces the value of an existing one.
	 */
	public static void insertIntoGlobalConfig(String name, String value) {
		update("MERGE INTO AM_GLOBALCONFIG (NAME, VALUE) KEY (NAME) VALUES (?, ?)", name, value);
	}

	/**
	 * The first column of the query's first row, or null when it has none.
	 */
	public static String getValue(String sql, Object... params) {
		String[] row = getRow(sql, params);
		return row == null ? null : row[0];
	}

	/**
	 * The columns of the query's first row as strings, or null when it has none.
	 */
	static String[] getRow(String sql, Object... params) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i + 1);
				}
				return row;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}

	/**
	 * Runs an insert or update; false when it fails.
	 */
	static boolean update(String sql, Object... params) {
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(null, ps);
		}
	}
}
