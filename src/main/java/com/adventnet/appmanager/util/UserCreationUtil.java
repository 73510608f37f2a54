package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * User groups, and the check of a user's stored password.
 */
public class UserCreationUtil {

	/**
	 * The groups of AM_UserGroupTable; toString gives the stored group name.
	 */
	public enum ROLES {
		ADMIN, ENTERPRISEADMIN, OPERATOR, USERS
	}

	/**
	 * True when the stored SHA-256 hex of the user's password is that of the given password.
	 */
	public static boolean authenticateUserPassword(String userName, String password) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT PASSWORD FROM AM_UserPasswordTable WHERE USERNAME = ?");
			ps.setString(1, userName);
			rs = AMConnectionPool.executeQuery(ps);
			if (rs.next()) {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
					hex.append(String.format("%02x", b));
				}
				return hex.toString().equalsIgnoreCase(rs.getString("PASSWORD"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return false;
	}
}
