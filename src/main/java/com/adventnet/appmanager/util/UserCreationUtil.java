package com.adventnet.appmanager.util;

import org.apache.catalina.realm.MessageDigestCredentialHandler;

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
	 * True when the user's stored password (SHA-256 hex, as the realm's MessageDigestCredentialHandler keeps it) is the given one.
	 */
	public static boolean authenticateUserPassword(String userName, String password) {
		String stored = UserUtil.getUserColumn("PASSWORD", "USERNAME", userName);
		try {
			MessageDigestCredentialHandler handler = new MessageDigestCredentialHandler();
			handler.setAlgorithm("SHA-256");
			return stored != null && handler.matches(password, stored);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
