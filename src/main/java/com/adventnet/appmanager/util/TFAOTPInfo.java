/*
 * Holds one user's second factor and checks codes against it. For TOTP, the Base32 secret is
 * decoded and HMAC-SHA1 codes are compared over three 30-second steps. For EMAIL, newMailOTP
 * stores a six-digit code that expires after MAIL_OTP_MINUTES. Wrong attempts and mail resends
 * have separate counters; each one, once over its limit, locks for LOCK_MS. The lock clears itself
 * the first time it is queried after expiry. Accepted codes are recorded by time in completed, and
 * isCompletedTOTP reports codes already seen.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.util.APMMultiFactorAuthUtil.TFA_TYPE;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One user's second factor: the TOTP secret (RFC 6238) or the last mailed OTP, with the used codes, the wrong
 * attempts and the resends, each of which locks for a while when too many.
 */
public class TFAOTPInfo {

	/**
	 * A character's index in this string is its 5-bit value; the 32 characters let a random index
	 * from 0 to 31 pick one.
	 */
	static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final String ISSUER = "APM";
	private static final int MAX_ATTEMPTS = 5;
	public static final int MAX_RESENDS = 5;
	/**
	 * 300000 ms, or five minutes; the attempt lock and the resend lock share it.
	 */
	private static final long LOCK_MS = 5 * 60 * 1000L;
	static final long MAIL_OTP_MINUTES = 10;

	private final TFA_TYPE type;
	private final String secret;
	private boolean appConfigured;
	private String mailId;
	private String mailOTP;
	private long mailOTPExpiry;
	private final Map<String, Long> completed = new ConcurrentHashMap<String, Long>();
	private int attempts;
	private long attemptLockUntil;
	private int resends;
	private long resendLockUntil;

	TFAOTPInfo(TFA_TYPE type, String secret, boolean appConfigured) {
		this.type = type;
		this.secret = secret;
		this.appConfigured = appConfigured;
	}

	public TFA_TYPE getUserTFAType() {
		return type;
	}

	public String getSecret() {
		return secret;
	}

	public boolean isAppConfigured() {
		return appConfigured;
	}

	public void setAppConfigured(boolean appConfigured, Long userId) {
		this.appConfigured = appConfigured;
		// The in-memory flag changes even when the table update fails, since the boolean from
		// update is ignored.
		DBUtil.update("UPDATE AM_USER_TFA SET APPCONFIGURED = ? WHERE USERID = ?", appConfigured, userId);
	}

	public boolean isValidOTP(String otp) {
		if (otp == null) {
			return false;
		}
		if (type == TFA_TYPE.EMAIL) {
			// A null mailOTP never matches, and the code is refused from the expiry millisecond
			// on.
			return otp.equals(mailOTP) && System.currentTimeMillis() < mailOTPExpiry;
		}
		try {
			// Each character gives 5 bits, so 32 characters make 160 bits, which is 20 key bytes.
			byte[] key = new byte[secret.length() * 5 / 8];
			int buffer = 0, bits = 0, n = 0;
			for (char c : secret.toCharArray()) {
				buffer = (buffer << 5) | BASE32.indexOf(c);
				bits += 5;
				if (bits >= 8) {
					bits -= 8;
					// Once 8 or more bits are pending, the top 8 are emitted; the byte cast drops
					// the older bits still in buffer.
					key[n++] = (byte) (buffer >> bits);
				}
			}
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			long step = System.currentTimeMillis() / 30000;
			// Steps step-1 to step+1 are checked, so a code is accepted for up to 90 s.
			for (long i = step - 1; i <= step + 1; i++) {
				byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(i).array());
				// The low nibble of the last HMAC byte picks an offset from 0 to 15. Four bytes
				// from there, with the sign bit masked, are taken mod 10^6; 1234 becomes "001234".
				int code = (ByteBuffer.wrap(h, h[h.length - 1] & 0xf, 4).getInt() & 0x7fffffff) % 1000000;
				if (String.format("%06d", code).equals(otp)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isCompletedTOTP(String otp) {
		return otp != null && completed.containsKey(otp);
	}

	public void addToCompletedTOTPList(String otp) {
		long now = System.currentTimeMillis();
		// a TOTP lives 90 s at most; mail OTPs are dropped with their info
		completed.values().removeIf(t -> t < now - 120000);
		completed.put(otp, now);
	}

	public synchronized void recordOTPAttempt() {
		// The fifth wrong attempt sets the lock. Later calls keep counting and push the lock
		// further out.
		if (++attempts >= MAX_ATTEMPTS) {
			attemptLockUntil = System.currentTimeMillis() + LOCK_MS;
		}
	}

	public int getTOTPAttemptCount() {
		return attempts;
	}

	public synchronized void clearOTPAttempts() {
		attempts = 0;
		attemptLockUntil = 0;
	}

	/**
	 * @return the ms left on the lock after too many wrong OTPs, 0 when open
	 */
	public synchronized long isOTPAttemptLocked() {
		long left = attemptLockUntil - System.currentTimeMillis();
		// A lock that has run out resets the count, so the next failure counts from 1 again.
		if (attemptLockUntil > 0 && left <= 0) {
			clearOTPAttempts();
		}
		return Math.max(left, 0);
	}

	/**
	 * @return the ms left on the lock after too many mail OTP resends, 0 when open
	 */
	public synchronized long isResendMailOTPAttemptLocked() {
		long left = resendLockUntil - System.currentTimeMillis();
		if (resendLockUntil > 0 && left <= 0) {
			resends = 0;
			resendLockUntil = 0;
		}
		return Math.max(left, 0);
	}

	public int getResendAttemptCount() {
		return resends;
	}

	public String getUserMailId() {
		return mailId;
	}

	public String getTOTPLabel(String userName) throws Exception {
		// URLEncoder turns a space into "+", which is changed to %20 here.
		return "otpauth://totp/" + ISSUER + ":" + URLEncoder.encode(userName, "UTF-8").replace("+", "%20") + "?secret=" + secret + "&issuer=" + ISSUER;
	}

	public String generateTOTPQRCodeImage(String userName) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(getTOTPLabel(userName), BarcodeFormat.QR_CODE, 200, 200), "PNG", out);
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * Counts a mail OTP send and makes a new OTP for the address, or answers null when resends are locked.
	 */
	synchronized String newMailOTP(String mailId) {
		if (isResendMailOTPAttemptLocked() > 0) {
			return null;
		}
		// Sends one to five go through. The sixth sets the lock and fails; the count resets only
		// when isResendMailOTPAttemptLocked sees the lock expire.
		if (++resends > MAX_RESENDS) {
			resendLockUntil = System.currentTimeMillis() + LOCK_MS;
			return null;
		}
		this.mailId = mailId;
		mailOTP = String.format("%06d", new SecureRandom().nextInt(1000000));
		mailOTPExpiry = System.currentTimeMillis() + MAIL_OTP_MINUTES * 60 * 1000;
		return mailOTP;
	}
}
