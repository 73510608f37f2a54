package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * User ids and the AM_GLOBALCONFIG settings.
 */
public class DBUtil {

	public static int getUserID(String userName) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT USERID FROM AM_UserPasswordTable WHERE USERNAME = ?");
			ps.setString(1, userName);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return rs.getInt("USERID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return -1;
	}

	/**
	 * The value of a AM_GLOBALCONFIG row, or null when there is none.
	 */
	public static String getGlobalConfigValue(String name) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME = ?");
			ps.setString(1, name);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				return rs.getString("VALUE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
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
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("MERGE INTO AM_GLOBALCONFIG (NAME, VALUE) KEY (NAME) VALUES (?, ?)");
			ps.setString(1, name);
			ps.setString(2, value);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(null, ps);
		}
	}
}
