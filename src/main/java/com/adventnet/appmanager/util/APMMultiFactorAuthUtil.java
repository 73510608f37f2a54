package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Two-factor sign-in: its settings (AM_GLOBALCONFIG am.tfa.*), each user's TFAOTPInfo (kept in memory, the TOTP
 * secret in AM_USER_TFA), mail OTPs sent to the SMTP server in AM_GLOBALCONFIG am.smtp.*, and the trusted-browser
 * tokens (AM_TFA_TRUSTTOKENS).
 */
public class APMMultiFactorAuthUtil {

	public enum TFA_TYPE {
		EMAIL, TOTP
	}

	private static final Map<Long, TFAOTPInfo> OTP_INFO = new ConcurrentHashMap<Long, TFAOTPInfo>();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static boolean isTFAPermitted(boolean disabledInProps) {
		return !disabledInProps && DBUtil.getGlobalConfigValueasBoolean("am.tfa.enabled");
	}

	public static TFA_TYPE getTFAType() {
		return "EMAIL".equalsIgnoreCase(DBUtil.getGlobalConfigValue("am.tfa.type")) ? TFA_TYPE.EMAIL : TFA_TYPE.TOTP;
	}

	/**
	 * @return the time allowed between the password and the OTP, in ms
	 */
	public static long getFirstFactorTimeout() {
		return DBUtil.getGlobalConfigValueasInt("am.tfa.firstfactor.timeout", 300) * 1000L;
	}

	/**
	 * @return the days a trusted browser skips the OTP
	 */
	public static int getTFABrowserCookieValidity() {
		return DBUtil.getGlobalConfigValueasInt("am.tfa.browser.trust.days", 30);
	}

	public static int getTFABrowserCookieValidityInSeconds() {
		return getTFABrowserCookieValidity() * 86400;
	}

	/**
	 * For TOTP the user's info, loaded from AM_USER_TFA or made with a new secret kept there; for EMAIL the info the
	 * last mail made, else null.
	 */
	public static synchronized TFAOTPInfo getUserTFAOTPInfo(Long userId) {
		TFA_TYPE type = getTFAType();
		TFAOTPInfo info = OTP_INFO.get(userId);
		if (info != null && info.getUserTFAType() == type) {
			return info;
		}
		if (type == TFA_TYPE.EMAIL) {
			return null;
		}
		String[] row = DBUtil.getRow("SELECT SECRET, APPCONFIGURED FROM AM_USER_TFA WHERE USERID = ?", userId);
		if (row != null) {
			info = new TFAOTPInfo(type, row[0], Boolean.parseBoolean(row[1]));
		} else {
			StringBuilder secret = new StringBuilder();
			for (int i = 0; i < 32; i++) {
				secret.append(TFAOTPInfo.BASE32.charAt(RANDOM.nextInt(32)));
			}
			info = new TFAOTPInfo(type, secret.toString(), false);
			if (!DBUtil.update("INSERT INTO AM_USER_TFA (USERID, SECRET, APPCONFIGURED) VALUES (?, ?, FALSE)", userId, info.getSecret())) {
				return null;
			}
		}
		OTP_INFO.put(userId, info);
		return info;
	}

	public static void removeUserTFAOTPInfo(Long userId) {
		OTP_INFO.remove(userId);
	}

	/**
	 * Mails a new 6-digit OTP to the user's address.
	 *
	 * @return the i18n key of the outcome
	 */
	public static String generateAndSendEmailOTPinMail(Long userId, String userName) {
		String mailId = UserUtil.getUserColumn("EMAILID", "USERID", String.valueOf(userId));
		if (mailId == null || mailId.trim().isEmpty()) {
			return "am.webclient.twofactor.mail.noemail";
		}
		TFAOTPInfo info;
		synchronized (APMMultiFactorAuthUtil.class) {
			info = OTP_INFO.get(userId);
			if (info == null || info.getUserTFAType() != TFA_TYPE.EMAIL) {
				info = new TFAOTPInfo(TFA_TYPE.EMAIL, null, false);
				OTP_INFO.put(userId, info);
			}
		}
		String otp = info.newMailOTP(mailId);
		if (otp == null) {
			return "am.webclient.tfa.mailotp.resend.locked";
		}
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", DBUtil.getGlobalConfigValue("am.smtp.host"));
			props.put("mail.smtp.port", DBUtil.getGlobalConfigValue("am.smtp.port"));
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(DBUtil.getGlobalConfigValue("am.smtp.from")));
			msg.setRecipients(Message.RecipientType.TO, mailId);
			msg.setSubject(FormatUtil.getString("am.webclient.tfa.mail.subject"));
			msg.setText(FormatUtil.getString("am.webclient.tfa.mail.body", otp, TFAOTPInfo.MAIL_OTP_MINUTES));
			Transport.send(msg);
			AMLog.debug("APMMultiFactorAuthUtil :: OTP mail sent for user " + userName);
			return "am.webclient.twofactor.mail.status.success";
		} catch (Exception e) {
			e.printStackTrace();
			return "am.webclient.twofactor.mail.status.failure";
		}
	}

	/**
	 * Keeps a new random token that trusts a browser of the user for the configured days.
	 */
	public static String addTwoFactorToken(Long userId) {
		String token = new BigInteger(160, RANDOM).toString(36);
		long expiry = System.currentTimeMillis() + getTFABrowserCookieValidityInSeconds() * 1000L;
		return DBUtil.update("INSERT INTO AM_TFA_TRUSTTOKENS (USERID, TOKEN, EXPIRYTIME) VALUES (?, ?, ?)", userId, token, expiry) ? token : null;
	}

	public static boolean isValidTFATrustToken(Long userId, String token) {
		return DBUtil.getValue("SELECT 1 FROM AM_TFA_TRUSTTOKENS WHERE USERID = ? AND TOKEN = ? AND EXPIRYTIME > ?", userId, token, System.currentTimeMillis()) != null;
	}
}
