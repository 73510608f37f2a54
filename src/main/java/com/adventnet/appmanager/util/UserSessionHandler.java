package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

/**
 * Failed sign-ins and lockout of each user, password state, and the registry of signed-in sessions.
 */
public class UserSessionHandler {

	private static final UserSessionHandler instance = new UserSessionHandler();

	public static boolean userSessionTimeoutUpdated = false;

	// user name -> { failed sign-ins, time of the last one }
	private final Map<String, long[]> failures = new ConcurrentHashMap<String, long[]>();

	// "<userId>_list" -> the user's signed-in sessions
	private static final Map<String, List<HttpSession>> sessions = new ConcurrentHashMap<String, List<HttpSession>>();

	public static UserSessionHandler getInstance() {
		return instance;
	}

	public synchronized void addLoginFailure(String userName) {
		long[] f = failures.get(userName);
		failures.put(userName, new long[] { f == null ? 1 : f[0] + 1, System.currentTimeMillis() });
	}

	public int getLoginFailCount(String userName) {
		long[] f = failures.get(userName);
		return f == null ? 0 : (int) f[0];
	}

	public void removeFailureCount(String userName) {
		failures.remove(userName);
	}

	public void clearCaptchaTriggered(String userName) {
		removeFailureCount(userName);
	}

	public int getCaptchaFailThreshold() {
		return DBUtil.getGlobalConfigValueasInt("am.login.captcha.failcount", 3);
	}

	/**
	 * status Locked or Available; accountLockTime: when failures locked the account (0 when an admin
	 * restricted the user); accountUnLockTime: when it opens again. Null for an unknown user.
	 */
	public Properties fetchUserAccountLockoutInfo(String userName, Long userId) {
		if (userId == null || userId < 0) {
			return null;
		}
		Properties info = new Properties();
		long lockTime = 0;
		long unLockTime = 0;
		boolean locked = Boolean.parseBoolean(getUserColumn("LOGINRESTRICTED", userId));
		long[] f = failures.get(userName);
		int threshold = DBUtil.getGlobalConfigValueasInt("am.account.lockout.threshold", 5);
		if (!locked && f != null && threshold > 0 && f[0] >= threshold) {
			unLockTime = f[1] + DBUtil.getGlobalConfigValueasInt("am.account.lockout.period", 30) * 60000L;
			if (System.currentTimeMillis() < unLockTime) {
				locked = true;
				lockTime = f[1];
			} else {
				removeFailureCount(userName);
				unLockTime = 0;
			}
		}
		info.setProperty("status", locked ? "Locked" : "Available");
		info.setProperty("accountLockTime", String.valueOf(lockTime));
		info.setProperty("accountUnLockTime", String.valueOf(unLockTime));
		return info;
	}

	public boolean getForceChangePasswordStatus(String userId, String userName) {
		return Boolean.parseBoolean(getUserColumn("FORCECHANGEPASSWORD", Long.valueOf(userId)));
	}

	/**
	 * True when the password is older than am.password.expiry.days (0 = never expires).
	 */
	public boolean isPasswordExpired(String userId, String userName) {
		int days = DBUtil.getGlobalConfigValueasInt("am.password.expiry.days", 0);
		String changed = getUserColumn("PASSWORDCHANGETIME", Long.valueOf(userId));
		return days > 0 && changed != null && System.currentTimeMillis() - Long.parseLong(changed) > days * 86400000L;
	}

	public boolean getSingleUserSessionEnabledStatus() {
		return DBUtil.getGlobalConfigValueasBoolean("am.singleusersession.enabled");
	}

	/**
	 * AllowLatestLogin, or RestrictLatestLogin.
	 */
	public String getSingleUserSessionBehavior() {
		return DBUtil.getGlobalConfigValue("am.singleusersession.behavior");
	}

	/**
	 * Keeps a signed-in session of the user.
	 */
	public void registerUserSession(Long userId, HttpSession session) {
		sessions.computeIfAbsent(userId + "_list", k -> new CopyOnWriteArrayList<HttpSession>()).add(session);
	}

	/**
	 * A live signed-in session under the key "<userId>_list", or null.
	 */
	public HttpSession checkSessionForUserId(String key) {
		List<HttpSession> list = sessions.get(key);
		if (list == null) {
			return null;
		}
		list.removeIf(s -> !isActive(s, 0));
		return list.isEmpty() ? null : list.get(0);
	}

	public void removeSessionForUser(String userName) {
		sessions.remove(DBUtil.getUserID(userName) + "_list");
	}

	/**
	 * Ends every signed-in session of the user.
	 */
	public static void closeAllUserSessions(String userName, String userId, String msgKey) {
		List<HttpSession> list = sessions.remove(userId + "_list");
		if (list != null) {
			for (HttpSession s : list) {
				try {
					s.invalidate();
				} catch (IllegalStateException e) {
					// already ended
				}
			}
		}
		AMLog.debug("UserSessionHandler :: closeAllUserSessions() :: " + userName + " : " + msgKey + " : " + FormatUtil.getString(msgKey));
	}

	/**
	 * Once: a daemon task that drops from the registry every minute the sessions idle longer than the
	 * given seconds, and the ended ones.
	 */
	public synchronized void scheduleInActiveSessionRemove(final int seconds) {
		if (userSessionTimeoutUpdated) {
			return;
		}
		userSessionTimeoutUpdated = true;
		new Timer("UserSessionHandler-InactiveSessionRemover", true).schedule(new TimerTask() {
			@Override
			public void run() {
				for (List<HttpSession> list : sessions.values()) {
					list.removeIf(s -> !isActive(s, seconds * 1000L));
				}
			}
		}, 60000, 60000);
	}

	private static boolean isActive(HttpSession s, long maxIdle) {
		try {
			long idle = System.currentTimeMillis() - s.getLastAccessedTime();
			return maxIdle <= 0 || idle <= maxIdle;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static String getUserColumn(String column, Long userId) {
		return UserUtil.getUserColumn(column, "USERID", String.valueOf(userId));
	}
}
