/*
 * Runs a Tomcat form login that adds account lockout checks, a captcha after repeated failures,
 * SAML and plugin sign-in, single-session rules, password-change flags and a second factor (mailed
 * OTP or TOTP app) with browser trust cookies. doAuthenticate drives each request: it screens the
 * user name, then either restores a saved request, continues a pending second factor, or checks
 * the password through the realm or samlAuthenticate. After a password passes,
 * initiateChallengeAndsetPrincipal either registers the principal at once or parks it under a
 * Catalina session note and sets HttpSession attributes. forwardToLoginPage and
 * updateTFARequestAttributes later move those attributes onto the request for the pages. A later
 * post carrying the OTP is checked by processMFAChallenge and only then registered.
 */
package com.calvodex.appmanager.tomcat.authenticator;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APMEncryptionKeyManager;
import com.adventnet.appmanager.util.APMMultiFactorAuthUtil;
import com.adventnet.appmanager.util.APMMultiFactorAuthUtil.TFA_TYPE;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.MyThreadLocal;
import com.adventnet.appmanager.util.TFAOTPInfo;
import com.adventnet.appmanager.util.UserCreationUtil;
import com.adventnet.appmanager.util.UserSessionHandler;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.EncryptUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.calvodex.appmanager.tomcat.principal.APMUserPrincipal;
import com.calvodex.metrack.util.TrackerUninstallUtil;
import com.calvodex.metrack.util.TrackerUtil;
import com.me.apm.server.audit.AuditUtil;
import com.me.apm.usermanagement.util.SAMLUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Realm;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.authenticator.SavedRequest;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.commons.lang3.StringUtils;
import org.apache.coyote.ContinueResponseTiming;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.LoginConfig;

/**
 * Uses the context, cache, landingPage, characterEncoding and sm fields inherited from Tomcat's
 * authenticator base; instances are shared across request threads, so per-login state is kept only
 * in sessions, notes, request attributes and MyThreadLocal.
 */
public class APMFormAuthenticator extends FormAuthenticator {

	/**
	 * Logger used by every login path here, not only the second-factor steps.
	 */
	private final Log tfa_log = LogFactory.getLog(APMFormAuthenticator.class);
	private static final String TWO_FACTOR_PARAM = "two_factor_password";
	/**
	 * Key of the Catalina Session note where a password-verified principal waits for its second
	 * factor; matchTwoFactorRequest treats any request whose session carries this note as a
	 * second-factor request.
	 */
	private static final String APM_PRINCIPAL_NOTE = "APM_PASSWORD_PRINCIPAL";
	/**
	 * Its values "resendOTP" and "signinAgain" select the resend and restart branches, but only on
	 * a post to the form login action.
	 */
	private static final String ACTION_PARAM = "action";
	/**
	 * Page forwarded to when the user's TOTP app is not yet set up, so the user can scan the QR
	 * code.
	 */
	private static final String TFA_TOTP_APP_CONFIGURE_PAGE = "/jsp/TFA.jsp";
	/**
	 * The TFA_* keys name HttpSession attributes (and some request attributes) passed between
	 * processMFARequest, preProcessTFARequest, updateTFARequestAttributes and the login pages;
	 * clearTFASessionAttributes removes all fourteen from the session.
	 */
	private static final String TFA_REQUEST_FAILURE = "tfa_request_failure";
	private static final String TFA_CHALLENGE_SUCCESS = "tfa_challenge_success";
	private static final String TFA_CHALLENGE_FAILURE = "tfa_challenge_failure";
	private static final String TFA_CHALLENGE_SHOWOTP_SCREEN = "tfa_challenge_showotp_screen";
	private static final String TFA_SEND_MAILOTP = "tfa_send_mailotp";
	/**
	 * Set on the request in whole seconds: a lock of 90000 ms left becomes 90.
	 */
	private static final String TFA_LOCKTIME_REMAINING = "tfa_locktime_remaining_seconds";
	private static final String TFA_FIRSTFACTOR_EXPIRED = "tfa_challenge_firstfactor_expired";
	private static final String TFA_TOTP_APP_NOTCONFIGURED = "tfa_totp_app_notconfigured";
	private static final String TFA_MAILSTATUS_FAILURE = "tfa_mail_status_failure";
	/**
	 * Holds an absolute deadline in epoch milliseconds, set once by processMFARequest and compared
	 * with the clock by didFirstFactorExpire.
	 */
	private static final String TFA_OTP_TIMEOUT = "tfa_otp_timeout_seconds";
	private static final String TFA_AUTHENTICATOR_TYPE = "tfa_authenticator_type";
	private static final String TFA_BROWSER_TRUSTDAYS = "tfa_browser_trust_validity";
	private static final String TFA_SHOW_AMLOGIN_JSP = "tfa_show_amlogin_jsp";
	private static final String TFA_USER_MAILID = "tfa_user_mailid";

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		// Pooled threads are reused, so the OPM flag set by doAuthenticate must be reset before
		// each request is processed.
		MyThreadLocal.setIsOpm(false);
		// A SAML session posting to /AuthenticationHandler is authenticated here first; when
		// doAuthenticate returns false it has already written the response, so processing stops.
		if (request.getDecodedRequestURI().endsWith("/AuthenticationHandler") && ("true".equals(request.getSession(false) != null ? request.getSession(false).getAttribute("saml") : null))) {
			if (!doAuthenticate(request, response.getResponse()))
				return;
		}
		// Every other request takes Tomcat's normal constraint path, which calls back into the
		// authenticate methods below.
		super.invoke(request, response);
	}

	protected AuthenticationResult doAuthenticateExtended(Request request, HttpServletResponse response) throws IOException {
		// Maps the boolean from doAuthenticate onto PASSED or FAILED.
		return doAuthenticate(request, response) ? AuthenticationResult.PASSED : AuthenticationResult.FAILED;
	}

	/** Registers the principal, and the signed-in session (with its sessionHost) with UserSessionHandler. */
	@Override
	public void register(Request request, HttpServletResponse response, Principal principal, String authType, String username, String password) {
		super.register(request, response, principal, authType, username, password);
		if (principal instanceof APMUserPrincipal) {
			// sessionHost is read back by validateSingleUserSession to tell a later login which
			// host holds the existing session.
			request.getSession().setAttribute("sessionHost", request.getRemoteAddr());
			UserSessionHandler.getInstance().registerUserSession(((APMUserPrincipal) principal).getUserId(), request.getSession());
		}
	}

	/**
	 * Returns true only when a saved request is restored or a cached login is found; on every
	 * false return a redirect, forward or error has already been written, or the flow has
	 * redirected to the saved URL.
	 */
	protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException {

		Session session = null;
		LoginConfig config = context.getLoginConfig();
		String contextPath = request.getContextPath();
		String requestURI = request.getDecodedRequestURI();
		// True only for a post to the form login action under this context.
		boolean loginAction = requestURI.startsWith(contextPath) && requestURI.endsWith(org.apache.catalina.authenticator.Constants.FORM_ACTION);
		// Resend and sign-in-again count only when they arrive on the login action itself.
		boolean resendAction = loginAction && "resendOTP".equals(request.getParameter(ACTION_PARAM));
		boolean signinAgainAction = loginAction && "signinAgain".equals(request.getParameter(ACTION_PARAM));
		boolean isSAMLRequest = "true".equals(request.getSession(false) != null ? request.getSession(false).getAttribute("saml") : null);
		// A SAML session reaching /AuthenticationHandler is handled as a login post even though
		// its URI is not the form action.
		if(!loginAction && isSAMLRequest && requestURI.endsWith("/AuthenticationHandler")){
			loginAction=true;
		}
		// When running as a plugin, the login post carries a user name that is decrypted and
		// checked for existence here, and the same name is reused for the realm check below.
		boolean pluginLoginAction = loginAction && PluginUtil.isPlugin();
		Thread t = Thread.currentThread();

		String userName = null;
		try {
			// The name may arrive encrypted with a per-request key; getDecryptedCredential falls
			// back to the raw value.
			userName = getDecryptedCredential(request, org.apache.catalina.authenticator.Constants.FORM_USERNAME);

			// fromOPM=true marks the user name as encrypted with the EAR key; the flag lives in
			// MyThreadLocal so later code on this thread can see it.
			if (userName != null && pluginLoginAction && request.getParameter("fromOPM") != null && "true".equals(request.getParameter("fromOPM"))) {
				MyThreadLocal.setIsOpm(true);
			}

			// For plugin logins other than reportadmin, a name that cannot be decrypted or does
			// not exist stops the login with a message on the plugin error page.
			if (userName != null && !("reportadmin".equals(userName)) && pluginLoginAction) {
				if (MyThreadLocal.getIsOpm()) {
					try {
						String earKey = PluginUtil.getEARKeyForAuthToken();
						userName = AMEncryption.decrypt_AES_CBC_withKey(earKey.getBytes(), userName);
					} catch (Exception e) {
						e.printStackTrace();
						tfa_log.info("APMFormAuthenticator :: doAuthenticate() :: " + "Exception occurred while decrypting the username | UserName : " + userName + " | Thread ID : " + t.getId());
						request.setAttribute("pluginUserTokenAuthFailureMessage", FormatUtil.getString("am.webclient.plugin.usertoken.login.failure.username.decryption"));
						forwardToErrorPage(request, response, config);
						return false;
					}
				}
				if (!("reportadmin".equals(userName))&&!UserUtil.isUserExist(userName)) {
					tfa_log.info("APMFormAuthenticator :: doAuthenticate() :: " + "User validation skipped as user does not exist in the system | UserName : " + userName + " | Thread ID : " + t.getId());
					request.setAttribute("pluginUserTokenAuthFailureMessage", FormatUtil.getString("am.webclient.plugin.usertoken.login.failure.user.invalid"));
					forwardToErrorPage(request, response, config);
					return false;
				}
			}
			// SAML logins take the name stored in the session as j_username, replacing any form
			// value; the session exists because isSAMLRequest required it.
			if(isSAMLRequest)
				userName = ((String) request.getSession(false).getAttribute("j_username"));
			if (SecurityUtil.isValid(userName)) {
				// The pattern matches one backslash and the limit is two, so "CORP\alice" gives
				// ["CORP", "alice"] and lockout is checked for "alice"; plugin logins keep the
				// full name.
				String[] userNameArray = userName.trim().split("\\\\",2); // No
																			// I18N
				if(userNameArray.length > 1 && !pluginLoginAction) userName = userNameArray[1];
				UserSessionHandler ush = UserSessionHandler.getInstance();
				Long userId = Long.valueOf(DBUtil.getUserID(userName));
				java.util.Properties lockOutInfo = ush.fetchUserAccountLockoutInfo(userName, userId);
				// A missing status counts as "Available". A positive accountLockTime means a timed
				// lock, shown with its unlock time; otherwise the login-restricted page is used.
				if (lockOutInfo != null && lockOutInfo.getProperty("status", "Available").equals("Locked")) {
					Long accountLockTime = Long.parseLong(lockOutInfo.getProperty("accountLockTime"));
					String userErrorPage = "/jsp/UserError.jsp?errType=loginRestricted&username=" + userName;
					if (accountLockTime > 0) {
						userErrorPage = "/jsp/UserError.jsp?errType=accountlock&uname=" + userName + "&timeOut=" + lockOutInfo.getProperty("accountUnLockTime");
					}
					RequestDispatcher disp = context.getServletContext().getRequestDispatcher(userErrorPage);
					disp.forward(request.getRequest(), response);
					return false;
				}
			}
		} catch (Exception ex) {
			// Any failure while screening is only printed, so login processing continues with the
			// steps below.
			ex.printStackTrace();
		}
		// Is this the original request being resubmitted after login?
		if (matchRequest(request)) {
			session = request.getSessionInternal(true);

			if (cache) {
				// With caching on, the credential notes are no longer needed once the saved
				// request is replayed.
				session.removeNote(org.apache.catalina.authenticator.Constants.SESS_USERNAME_NOTE);
				session.removeNote(org.apache.catalina.authenticator.Constants.SESS_PASSWORD_NOTE);
			}

			if (restoreRequest(request, session)) {
				tfa_log.debug("Proceed to restored request.");
				return true;
			} else {
				tfa_log.debug("Restore of original request failed");
				// A saved request that cannot be restored ends with 400.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return false;
			}
		}
		try {
			/*
			 * Records whether the SAML request came through the configured
			 * server URL.
			 */
			if (isSAMLRequest && !loginAction && request.getSession(false).getAttribute("isProperProductURL") == null) {
				String url = request.getRequestURL().toString();
				request.getSession(false).setAttribute("isProperProductURL", url.startsWith(SAMLUtil.getServerURL()));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Inherited check for a principal already authenticated on this request or session; when
		// found, no login step runs.
		if (checkForCachedAuthentication(request, response, true)) {
			return true;
		}

		/**
		 * If step1 is a success. Then redirect user to Additional login
		 * factors.
		 */
		boolean isTFARequest = matchTwoFactorRequest(request);
		APMUserPrincipal savedPrincipal = null;
		if (isTFARequest) {
			// Non-null because matchTwoFactorRequest only returns true when it found this session.
			session = request.getSessionInternal(false);
			// Retrieve the authentication result from session.
			savedPrincipal = (APMUserPrincipal) session.getNote(APM_PRINCIPAL_NOTE);
			// An expired first factor, a resend or a sign-in-again is finished inside
			// preProcessTFARequest, which has sent a redirect or reissued the challenge when it
			// returns true.
			boolean preProcessTFARequest = preProcessTFARequest(session, request, response, savedPrincipal, loginAction, resendAction, signinAgainAction);
			if (preProcessTFARequest) {
				return false;
			}

		}

		// Any request that is not a login post is saved for later replay and answered with the
		// login, second-factor or TOTP setup page; when saveRequest has already sent a redirect or
		// error, no page is forwarded.
		if (!loginAction) {
			if (saveRequest(request, response, requestURI, session)) {
				forwardToLoginPage(request, response, isTFARequest, savedPrincipal, config);
			}
			return false;
		}
		// Acknowledge the request
		request.getResponse().sendAcknowledgement(ContinueResponseTiming.ALWAYS);

		// Captcha applies only to a plain first-factor form login by a non-internal user
		boolean isInternalUserLogin = "systemadmin_enterprise".equals(userName) || "reportadmin".equals(userName);
		boolean requiresCaptcha = loginAction && !isSAMLRequest && !isTFARequest && !pluginLoginAction && !isInternalUserLogin && !resendAction && !signinAgainAction;

		if (requiresCaptcha) {
		    // The captcha is checked only once the user's failure count reaches the threshold:
		    // with a threshold of 3, a count of 2 skips it and a count of 3 requires
		    // validateCaptcha to pass. With no user name the count stays 0.
		    int captchaFailThreshold = UserSessionHandler.getInstance().getCaptchaFailThreshold();
		    int userFailCount = 0;
		    if (userName != null) {
		        userFailCount = UserSessionHandler.getInstance().getLoginFailCount(userName);
		    }
		    if (userFailCount >= captchaFailThreshold && !validateCaptcha(request.getRequest())) {
		        tfa_log.info("APMFormAuthenticator :: doAuthenticate() :: " + "Captcha validation failed for user: " + userName + " (failCount=" + userFailCount + ", threshold=" + captchaFailThreshold + ")");
		        // A failed captcha is written to the login audit before the error page is shown,
		        // like other failed attempts.
		        Properties loginDetails = getLoginUserDetails(request.getRequest(), isSAMLRequest);
		        loginDetails.put("DETAILS", "am.webclient.login.captcha.failed");
		        UserUtil.insertIncorrectLoginDetails(loginDetails);
		        request.setAttribute("errormessage", FormatUtil.getString("am.webclient.login.captcha.failed"));
		        forwardToErrorPage(request, response, config);
		        return false;
		    }
		}

		if (isTFARequest) {
			session = request.getSessionInternal(true);
			HttpSession httpSession = request.getSession();
			boolean tfaLoginFailure = true;
			try {
				// The user's stored OTP state supplies the type of challenge and its lock and
				// attempt counters for processMFAChallenge.
				TFAOTPInfo totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(savedPrincipal.getUserId());
				tfa_log.info("2FA challenge action started. Authenticator type:" + totpInfo.getUserTFAType().toString());
				boolean isValid2FARequest = processMFAChallenge(request, httpSession, savedPrincipal, totpInfo);
				tfa_log.info("Is 2FA OTP from request valid : " + isValid2FARequest);
				if (isValid2FARequest) {
					savedPrincipal.setTFALogin(true); // To avoid rechallenge
														// of 2 factor
					clearTFASessionAttributes(httpSession);
					tfa_log.debug("Register principal with session. is principal valid: " + (savedPrincipal != null));
					// Registers with the credentials saved in session notes during the password
					// step, because this request carries only the OTP.
					register(request, response, savedPrincipal, HttpServletRequest.FORM_AUTH, (String) session.getNote(org.apache.catalina.authenticator.Constants.SESS_USERNAME_NOTE),
							(String) session.getNote(org.apache.catalina.authenticator.Constants.SESS_PASSWORD_NOTE));

					// Dropping the note means later requests are no longer treated as
					// second-factor requests.
					session.removeNote(APM_PRINCIPAL_NOTE);
					httpSession.setAttribute(TFA_CHALLENGE_SUCCESS, true);
					// Adds a trust cookie only when the user ticked trustBrowser, so later
					// password logins from this browser skip the challenge.
					setBrowserTrustCookie(request, response, savedPrincipal.getUserId());
					tfaLoginFailure = false;
				} else {
					httpSession.setAttribute(TFA_CHALLENGE_FAILURE, true);
				}
			} catch (Exception e) {
				tfa_log.info("Exception in 2FA Challenge : '" + e.getMessage() + "'");
				e.printStackTrace();
				httpSession.setAttribute(TFA_CHALLENGE_FAILURE, true);
			}
			// Covers both a rejected OTP and an exception; the audit records the parked
			// principal's name instead of the form value.
			if (tfaLoginFailure) {
				Properties loginDetails = getLoginUserDetails(request, isSAMLRequest);
				loginDetails.put("USERNAME", savedPrincipal.getName());
				loginDetails.put("DETAILS", "am.webclient.UM.session.incorrect.otp");
				UserUtil.insertIncorrectLoginDetails(loginDetails);
			}
		} else {

			// Can still be null when a login post arrives with no existing session.
			if (session == null) {
				session = request.getSessionInternal(false);
			}
			Realm realm = context.getRealm();
			// Must be applied before the first parameter read below, or the credentials would be
			// decoded with the default encoding.
			if (characterEncoding != null) {
				request.setCharacterEncoding(characterEncoding);
			}
			// Plugin logins reuse the name already decrypted and validated above; other logins
			// read and decrypt it again.
			String username = pluginLoginAction ? userName : getDecryptedCredential(request, org.apache.catalina.authenticator.Constants.FORM_USERNAME);
			String password = getDecryptedCredential(request, org.apache.catalina.authenticator.Constants.FORM_PASSWORD);
			// SAML logins take both values from the session; samlAuthenticate uses only the name,
			// and the password only needs to be non-null to reach the check below.
			if(isSAMLRequest){
				 username = (String) request.getSession(false).getAttribute("j_username");
				 password = (String) request.getSession(false).getAttribute("j_username");
			}
		
			// Context timeout is in minutes and is converted to seconds, so 30 becomes 1800; when
			// it is not positive, the saved request's original interval is used if positive,
			// otherwise -1 is passed.
			if (!UserSessionHandler.userSessionTimeoutUpdated) {
				int inactiveTimeout = context.getSessionTimeout() > 0 ? context.getSessionTimeout() * 60 : -1;
				if (inactiveTimeout <= 0 && session != null) {
					SavedRequest saved = (SavedRequest) session.getNote(org.apache.catalina.authenticator.Constants.FORM_REQUEST_NOTE);
					if (saved != null && saved.getOriginalMaxInactiveInterval() > 0) {
						inactiveTimeout = saved.getOriginalMaxInactiveInterval();
					}
				}
				AMLog.debug(String.format("APMFormAuthenticator.doAuthenticate() :: Inactive timeout %d seconds assigned to remove unused sessions.", inactiveTimeout));
				UserSessionHandler.getInstance().scheduleInActiveSessionRemove(inactiveTimeout);
			}
			/**
			 * Get the details of the user attempting to log in, for the
			 * login audit.
			 */
			java.util.Properties loginDetails = getLoginUserDetails(request, isSAMLRequest);
			if (username != null && password != null) {
				String actualUserName = username;
				// Strips a domain prefix as above; actualUserName is used for lookups and audit
				// while the full username goes to the realm.
				String[] userNameArray = username.trim().split("\\\\",2); // No
																			// I18N
				if(userNameArray.length > 1) actualUserName = userNameArray[1]; 
				tfa_log.debug("Authenticating username - '" + username + "'");
				//Updating uninstallation file to track for one metric when user logged in
				TrackerUninstallUtil.updateTrackerUninstallFile("LoginClicked");
				//inserting the login attempted time for Metrack purpose
				TrackerUtil.insertTimeforMetrack("LastLoginAttemptedTime");
				Principal passwordPrincipal = null;
				if(isSAMLRequest){
					passwordPrincipal = samlAuthenticate(username);
				}
				else{
					// Users for whom SAMLUtil disallows other sign-in methods are refused a
					// password login, and the refusal is audited.
					if (!SAMLUtil.isOtherAuthAllowed(username)) {
						loginDetails.put("DETAILS", "am.webclient.usermanagement.saml.disable.other.auth.audit");
						UserUtil.insertIncorrectLoginDetails(loginDetails);
						forwardToErrorPage(request, response, config);
						return false;
					}
					passwordPrincipal = realm.authenticate(username, password);
				}
				// Only an APMUserPrincipal counts as success; any other Principal type fails just
				// as null does.
				if (passwordPrincipal == null || !(passwordPrincipal instanceof APMUserPrincipal)) {
					tfa_log.debug("Password authentication of '" + actualUserName + "' was failure. Forwarding to error page.");
					// Forward control to the error page
					if (!UserUtil.isUserHasBusinessHours(actualUserName)) {
						if (UserUtil.isUserExist(actualUserName)) {
							loginDetails.put("DETAILS", "am.webclient.UM.session.incorrect.password");
						} else {
							loginDetails.put("DETAILS", "am.webclient.UM.session.incorrect.username");
						}
						UserUtil.insertIncorrectLoginDetails(loginDetails);
					}
					forwardToErrorPage(request, response, config);
					return false;
				}
				APMUserPrincipal principal = (APMUserPrincipal) passwordPrincipal;
				if (session != null) {
					final HttpSession mobileSession = request.getSession();
					// A user whose first role is MANAGER is refused when the session is flagged as
					// a mobile view; this is only checked when a session already existed.
					if(((principal.getRoles().length > 0) &&"MANAGER".equals(principal.getRoles()[0])) && "true".equals(mobileSession.getAttribute("mobile")))
					{
		                tfa_log.debug("Manager role login restricted in mobile view");
						request.setAttribute("MANAGER", true);
						forwardToErrorPage(request, response, config);
						return false;
					}
				}
				tfa_log.debug("Password authentication of '" + username + "' was successful");
				// Clears the stored failure count for this name once the password is accepted.
				UserSessionHandler.getInstance().removeFailureCount(actualUserName);
				try {
					Long userId = Long.valueOf(DBUtil.getUserID(actualUserName));
					UserSessionHandler us = UserSessionHandler.getInstance();
					// When true, validateSingleUserSession has already redirected to the
					// duplicate-session page.
					boolean restrictLatestLogin = validateSingleUserSession(request, response, us, actualUserName, userId);
					if (restrictLatestLogin) {
						return false;
					}
					boolean isForceChangePasswordEnabled = us.getForceChangePasswordStatus(String.valueOf(userId), actualUserName);
					boolean isPasswordExpired = us.isPasswordExpired(String.valueOf(userId), actualUserName);
					// Force-change sets only the update flag; an expired password alone sets the
					// update flag and passwordExpired. For "admin", the default-password flag
					// records whether "admin"/"admin" still authenticates. SAML logins skip these
					// flags.
					if (!isSAMLRequest && (isForceChangePasswordEnabled || isPasswordExpired)) {
						principal.setPasswordUpdateRequired(true);
						principal.setPasswordExpired(!isForceChangePasswordEnabled && isPasswordExpired);
						if ("admin".equalsIgnoreCase(actualUserName)) {
							principal.setDefaultPassword(UserCreationUtil.authenticateUserPassword("admin", "admin"));
						}
					}
				} catch (Exception ex) {
					tfa_log.info("APMFormAuthenticator :: doAuthenticate() :: Exception occurred while check the force change password for " + actualUserName + " user");
					ex.printStackTrace();
				}
				try {
					// FirstLoginTime is recorded once, guarded by its global config key, and
					// skipped while the isDataPrePopulationStart system property is true.
					if(!DBUtil.hasGlobalConfigValue("FirstLoginTime") && !Boolean.getBoolean("isDataPrePopulationStart")){
						 TrackerUtil.insertTimeforMetrack("FirstLoginTime");
					     DBUtil.insertIntoGlobalConfig("FirstLoginTime", "true");	
					}
					//inserting the login time for Metrack purpose
					TrackerUtil.insertTimeforMetrack("LastLoginTime");
					TrackerUninstallUtil.updateTrackerUninstallFile("LoginSuccess");
					} catch (Exception ex) {
					ex.printStackTrace();
				}
				UserSessionHandler.getInstance().clearCaptchaTriggered(actualUserName);
				// Save the authenticated Principal in our session
				if (session == null) {
					tfa_log.debug("User took so long to log on the session expired");
					loginDetails.put("DETAILS", "am.webclient.UM.session.expired");
					UserUtil.insertIncorrectLoginDetails(loginDetails);
					// Make sure that a new session is used as there is a side
					// effect of
					// session creation: the session is used to track various
					// configuration errors.
					redirectToLandingPage(request, request.getSessionInternal(true), response, HttpServletResponse.SC_REQUEST_TIMEOUT, "authenticator.sessionExpired");
					return (false);
				}
				// Stored so that register can receive the credentials later, including after the
				// second factor succeeds on a following request.
				session.setNote(org.apache.catalina.authenticator.Constants.SESS_USERNAME_NOTE, username);
				session.setNote(org.apache.catalina.authenticator.Constants.SESS_PASSWORD_NOTE, password);

				// False leaves any pending mail unsent; a mailed OTP is sent only on an explicit
				// resend.
				initiateChallengeAndsetPrincipal(request, response, session, principal, false);
			} else {
				// A missing username or password is audited, and the flow still redirects to the
				// saved URL below.
				loginDetails.put("DETAILS", "am.webclient.UM.session.invalid.values");
				UserUtil.insertIncorrectLoginDetails(loginDetails);
				tfa_log.info("Invalid values found for either username or password. username - " + (username != null) + ", password - " + (password != null));
			}
		}

		// Redirect the user to the original request URI (which will cause the
		// original request to be restored)
		redirectToSavedRequestURL(session, request, response);
		return (false);
	}

	private String getDecryptedCredential(HttpServletRequest request, String parameterName) {
		// Returns null when the parameter is absent; no decryption is attempted then.
		String parameterValue = request.getParameter(parameterName);
		String symmetricKey = request.getParameter("Waf-Encryption-Key");
		// Both the value and the Waf-Encryption-Key parameter must be non-empty; the key is first
		// decrypted with the server's private key and then used to decrypt the value.
		if (!StringUtils.isEmpty(symmetricKey) && !StringUtils.isEmpty(parameterValue)) {
			try {
				APMEncryptionKeyManager encryptionKeyManager = new APMEncryptionKeyManager();
				byte[] decryptionKey = encryptionKeyManager.decryptWithPrivateKey(symmetricKey);
				return EncryptUtil.decrypt(parameterValue, decryptionKey);
			} catch (Exception e) {
				AMLog.debug("APMFormAuthenticator :: getDecryptedCredential() :: Exception occurred while decrypting the credential for parameter : " + parameterName);
				e.printStackTrace();
			}
		}
		return parameterValue;
	}

	/**
	 * Validates the captcha challenge from a login request.
	 *
	 * <p>Behavior:
	 * <ul>
	 *   <li>Captcha config disabled -> return true immediately (no-op)</li>
	 *   <li>captchaDigest missing -> return false (captcha required but absent)</li>
	 *   <li>AgentBroker or CaptchaManager not initialized -> return true (fail-open)</li>
	 *   <li>CaptchaManager returns null/not-passed -> return false</li>
	 * </ul>
	 *
	 * @param request the servlet request containing captchaDigest parameter
	 * @return true if validated (or skipped), false on validation failure
	 */
	private boolean validateCaptcha(final HttpServletRequest request) {
	    // Tells failures before the challenge lookup, which let the login through, from failures
	    // while reading the challenge, which reject it.
	    boolean challengeLookup = false;
	    try {
	        final boolean isCaptchaEnabled = DBUtil.getGlobalConfigValueasBoolean("am.login.captcha.enabled");
	        if (!isCaptchaEnabled) {
	            return true;
	        }
	        final String captchaDigest = request.getParameter("captchaDigest");
	        if (captchaDigest == null || captchaDigest.trim().isEmpty()) {
	            tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: Missing captchaDigest parameter");
	            return false;
	        }
	        if (!com.zoho.security.agent.AgentBroker.isInstanceInitialised()) {
	            tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: Captcha subsystem not initialized — allowing login");
	            return true;
	        }
	        final com.zoho.security.captcha.CaptchaManager captchaManager = 
	            com.zoho.security.agent.AgentBroker.getInstance().getCaptchaManager();
	        if (captchaManager == null) {
	            tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: CaptchaManager not initialized — allowing login");
	            return true;
	        }
	        challengeLookup = true;
	        final com.zoho.security.captcha.CaptchaChallenge challenge = 
	            captchaManager.getCaptchaChallenge(captchaDigest);
	        if (challenge == null || !challenge.isPassed()) {
	            tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: Invalid or expired captcha challenge");
	            return false;
	        }
	        tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: Captcha validation passed");
	        return true;
	    } catch (com.zoho.security.captcha.error.CaptchaException ce) {
	        // A null message becomes "" so the contains checks below work.
	        final String ceMsg = ce.getMessage() != null ? ce.getMessage() : "";
	        // Exceptions whose message contains either marker are treated as infrastructure
	        // failures and let the login through; any other captcha exception rejects it.
	        if (ceMsg.contains("CAP_1001") || ceMsg.contains("service")) {
	            tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: CaptchaException (infrastructure) — fail-open: " + ce.getMessage());
	            return true;
	        }
	        tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: CaptchaException: " + ce.getMessage());
	        return false;
	    } catch (Exception e) {
	        // After the lookup has started, an unexpected exception rejects the captcha; before
	        // that, it lets the login through.
	        if (challengeLookup) {
	            tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: Exception while reading captcha challenge: " + e.getMessage());
	            return false;
	        }
	        tfa_log.info("APMFormAuthenticator :: validateCaptcha() :: Unexpected exception — fail-open: " + e.getMessage());
	        return true;
	    }
	}

	/**
	 * preProcess the request if it is 2FA request.
	 *
	 * @param session
	 * @param request
	 * @param response
	 * @param savedPrincipal
	 * @param loginAction
	 * @param resendAction
	 * @param signinAgainAction
	 * @return true if the request was fully handled here, false otherwise
	 * @throws IOException
	 */
	private boolean preProcessTFARequest(Session session, Request request, HttpServletResponse response, APMUserPrincipal savedPrincipal, boolean loginAction, boolean resendAction, boolean signinAgainAction)
			throws IOException {
		tfa_log.info("Recieved 2FA Request : loginAction:" + loginAction + ", SendOTPAction:" + resendAction + ", signinAgainAction:" + signinAgainAction);
		// The deadline is checked first, so an expired first factor wins over a resend or
		// sign-in-again sent with it.
		boolean isFirstFactorExpired = didFirstFactorExpire(request.getSession());
		if (isFirstFactorExpired || resendAction || signinAgainAction) {
			if (isFirstFactorExpired) {
				// The parked principal and every TFA attribute are dropped, so the redirected
				// request starts from the password page with the timeout message.
				session.removeNote(APM_PRINCIPAL_NOTE);
				clearTFASessionAttributes(request.getSession());
				request.getSession().setAttribute(TFA_FIRSTFACTOR_EXPIRED, "Password login timed out. Please login again.");
			} else {
				if (resendAction) {
					// A resend keeps the parked principal and sends a fresh mail OTP; it returns
					// without a redirect.
					initiateChallengeAndsetPrincipal(request, response, session, savedPrincipal, true);
					return true;
				}
				if (signinAgainAction) {
					session.removeNote(APM_PRINCIPAL_NOTE);
					clearTFASessionAttributes(request.getSession());
				}
			}
			// Both the expiry and the sign-in-again paths redirect, and the redirected request no
			// longer matches a second-factor request.
			redirectToSavedRequestURL(session, request, response);
			return true;
		}
		// An ordinary OTP post or page request continues in doAuthenticate.
		return false;
	}

	/**
	 * Redirects the request to original URI.
	 *
	 * @param session
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void redirectToSavedRequestURL(Session session, Request request, HttpServletResponse response) throws IOException {
		// Null when no request was saved, in which case the user goes to the landing page or gets
		// a 400.
		String requestURI = savedRequestURL(session);
		tfa_log.debug("Redirecting to original '" + requestURI + "'");
		if (requestURI == null) {
			redirectToLandingPage(request, session, response, HttpServletResponse.SC_BAD_REQUEST, "authenticator.formlogin");
		} else {
			Response internalResponse = request.getResponse();
			String location = response.encodeRedirectURL(requestURI);
			// HTTP/1.1 clients get 303 so the browser follows with a GET; older protocols get 302.
			if ("HTTP/1.1".equals(request.getProtocol())) {
				internalResponse.sendRedirect(location, HttpServletResponse.SC_SEE_OTHER);
			} else {
				internalResponse.sendRedirect(location, HttpServletResponse.SC_FOUND);
			}
		}
	}

	/**
	 * Initiate a 2FA challenge, This moves control to 2FA configuration page if
	 * just 2FA is enabled.
	 * otherwise complete the login as normal login.
	 *
	 * @param request
	 *            Request that is in process.
	 * @param response
	 *            HTTP response
	 * @param session
	 *            Current session
	 * @param principal
	 *            Principal to be registered after this processing.
	 * @param sendMailOTPAction
	 *            Flag which specifies whether mail OTP need to be sent or not.
	 */
	private void initiateChallengeAndsetPrincipal(Request request, HttpServletResponse response, Session session, APMUserPrincipal principal, boolean sendMailOTPAction) {
		// remove the principal in the session; otherwise under conditions,
		// 'register' method may not be called
		if (!sendMailOTPAction) {
			session.removeNote(APM_PRINCIPAL_NOTE);
		}
		// When no challenge is needed, the principal is registered right away with the credentials
		// from the session notes.
		boolean isChallengeTwoFactorRequired = isChallengeTwoFactorRequired(request, response, principal);
		if (!isChallengeTwoFactorRequired) {
			register(request, response, principal, HttpServletRequest.FORM_AUTH, (String) session.getNote(org.apache.catalina.authenticator.Constants.SESS_USERNAME_NOTE),
					(String) session.getNote(org.apache.catalina.authenticator.Constants.SESS_PASSWORD_NOTE));
		} else {
			tfa_log.info("Initiating two factor request process.");
			boolean isTFAProcessSuccess = processMFARequest(request, principal, sendMailOTPAction);
			tfa_log.info("Is Two factor request process success : " + isTFAProcessSuccess);
			// Parking the principal under the note is what turns the next request into a
			// second-factor request; on failure no note is set and the failure key is shown later
			// by updateTFARequestAttributes.
			if (isTFAProcessSuccess) {
				session.setNote(APM_PRINCIPAL_NOTE, principal);
			} else {
				request.getSession().setAttribute(TFA_REQUEST_FAILURE, "am.webclient.twofactor.process.failure");
			}

		}
	}

	/**
	 * Saves the original request information in the {@link Session} associated
	 * with the current request, for later use during authentication processing
	 * to complete the request.
	 * @param request Request we are processing
	 * @param response Response we are populating
	 * @param requestURI Original request URI
	 * @param session Session to be populated
	 * @return false when a redirect or an error has been sent instead
	 */
	private boolean saveRequest(Request request, HttpServletResponse response, String requestURI, Session session) throws IOException {
		// A request for the bare context root is redirected to the same path with a trailing
		// slash, keeping the query: "/app?x=1" becomes "/app/?x=1". It returns false so the caller
		// forwards no login page.
		if (request.getServletPath().length() == 0 && request.getPathInfo() == null) {
			StringBuilder location = new StringBuilder(requestURI).append('/');
			if (request.getQueryString() != null) {
				location.append('?').append(request.getQueryString());
			}
			response.sendRedirect(response.encodeRedirectURL(location.toString()));
			return false;
		}
		// Reassigns only this local parameter; the caller's session variable is unchanged.
		session = request.getSessionInternal(true);

		tfa_log.debug("Save request in session.");

		try {
			// The inherited saveRequest stores the method, headers and body in a session note; an
			// IOException there means the body is too large, answered with 403.
			saveRequest(request, session);
		} catch (IOException ioe) {
			tfa_log.info("Request body too big to save during authentication : " + ioe.getMessage());
			response.sendError(HttpServletResponse.SC_FORBIDDEN, sm.getString("authenticator.requestBodyTooBig"));
			return false;
		}
		return true;
	}

	/**
	 * Forwards the authentication file to login page.
	 * If it is a 2FA request it will moves to 2FA configuration page if
	 * just 2FA is enabled.
	 * otherwise move to login page.
	 *
	 * @param request
	 *            Request that is in process.
	 * @param response
	 *            HTTP response
	 * @param savedPrincipal
	 *            Principal to be registered after this processing.
	 * @param isTFARequest
	 *            Request to provide two factor authentication credential.
	 * @throws IOException  Problem writing state information to the server
	 */
	private void forwardToLoginPage(Request request, HttpServletResponse response, boolean isTFARequest, APMUserPrincipal savedPrincipal, LoginConfig config) throws IOException {
		HttpSession httpSession = request.getSession();
		/*
		 * If it is 2FA request and user is not configured totp then, we
		 * forward to totp configuration page.
		 */
		TFAOTPInfo totpInfo = null;
		if (isTFARequest) {
			tfa_log.info("Is TOTP App configuration page required : " + (httpSession.getAttribute(TFA_TOTP_APP_NOTCONFIGURED) != null));
			// OTP state is loaded only for second-factor requests; otherwise it stays null and the
			// lock checks are skipped.
			totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(savedPrincipal.getUserId());
		}

		// Runs before forwarding so the one-shot session messages become request attributes for
		// the page.
		boolean showErrorMsg = updateTFARequestAttributes(request, httpSession, totpInfo);
		request.setAttribute(TFA_SHOW_AMLOGIN_JSP, isTFARequest || showErrorMsg);

		/* If user is not configured totp then, we forward to totp configuration page. */
		if ("true".equals(httpSession.getAttribute(TFA_TOTP_APP_NOTCONFIGURED))) {
			try {
				String userName = savedPrincipal.getUserPrincipal().getName();
				request.setAttribute("CONFIG_QR", totpInfo.generateTOTPQRCodeImage(userName));
				request.setAttribute("TOTP_SECRET", totpInfo.getSecret());
				request.setAttribute("TOTP_LABEL", totpInfo.getTOTPLabel(userName));
				tfa_log.info("Successfully set TOTP App configuration attributes in request.");

				response.setCharacterEncoding("UTF-8");
				RequestDispatcher disp = context.getServletContext().getRequestDispatcher(TFA_TOTP_APP_CONFIGURE_PAGE);
				disp.forward(request.getRequest(), response);
				tfa_log.info("Forwarding to '" + TFA_TOTP_APP_CONFIGURE_PAGE + "' page.");
			} catch (Throwable t) {
				tfa_log.info("Exception in forwarding to '" + TFA_TOTP_APP_CONFIGURE_PAGE + "' - " + t.getMessage() + "'");
				// Any failure while building the setup page, including a Throwable, ends with a
				// 500.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			// All other cases use Tomcat's login page from the login config.
			super.forwardToLoginPage(request, response, config);
		}
	}

	/**
	 * This method validates whether the user is allowed to login and closes the existing session if the
	 * Single User Session Logic is set to Allow Latest Login
	 *
	 * @param request
	 * @param response
	 * @param ush
	 * @param userName
	 * @param userId
	 * @return true if the latest login is restricted
	 */
	private boolean validateSingleUserSession(Request request, HttpServletResponse response, UserSessionHandler ush, String userName, Long userId) {
		boolean restrictLatestLogin = false;

		String singleUserSessionBehavior = ush.getSingleUserSessionBehavior();
		// Only applies when single-session mode is on; reportadmin is never limited.
		if (ush.getSingleUserSessionEnabledStatus() && !("reportadmin".equals(userName))) {
			// Existing sessions are looked up by the user id plus "_list", for example "42_list".
			HttpSession userSession = ush.checkSessionForUserId(userId + "_list");
			if (userSession != null) {
				try {
					String remotehostaddr = (String) userSession.getAttribute("sessionHost");
					String remotehostname;
					try {
						// Reverse-resolves the stored address for the error page; on any lookup
						// failure the raw address is shown instead.
						InetAddress ia = InetAddress.getByName(remotehostaddr);
						remotehostname = ia.getHostName();
					} catch (Exception uhe) {
						remotehostname = remotehostaddr;
					}
					// AllowLatestLogin closes the user's existing sessions and lets this login
					// continue; any other setting redirects to the duplicate-session page and
					// returns true.
					if ("AllowLatestLogin".equals(singleUserSessionBehavior)) {
						tfa_log.debug("APMFormAuthenticator :: validateSingleUserSession() :: Terminating all the existing sessions, due to a latest login request ");
						UserSessionHandler.closeAllUserSessions(userName, String.valueOf(userId), "am.webclient.UM.session.logout.duplicateSessions.terminate.msg");
					} else {
						tfa_log.debug("APMFormAuthenticator :: validateSingleUserSession() :: Restricting the latest login, as the user is already logged in ");
						String urr = "/jsp/UserError.jsp?errType=duplicatesession&remotehost=" + remotehostname + "&username=" + userName;
						response.sendRedirect(urr);
						restrictLatestLogin = true;
					}
				} catch (IllegalStateException e) { // brut fix in case the
													// session has timed out
					ush.removeSessionForUser(userName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return restrictLatestLogin;
	}

	private boolean isChallengeTwoFactorRequired(Request request, HttpServletResponse response, APMUserPrincipal principal) {
		// The properties switch is passed to isTFAPermitted, which decides whether a second factor
		// applies at all.
		boolean tfaDisabledInProps = AMAutomaticPortChanger.isTfauthenticationDisabled();
		boolean isTFAEnabled = APMMultiFactorAuthUtil.isTFAPermitted(tfaDisabledInProps);
		tfa_log.debug("Is challengeTwoFactor required : isTFAEnabled: " + isTFAEnabled);
		if (!isTFAEnabled) {
			return false;
		}
		tfa_log.info("Is challengeTwoFactor required for user: " + principal.getDetailsToPrint());
		// Don't challenge TFA for SAML login as its already 2 factor.
		boolean isSAMLLogin = principal != null && principal.isSAMLLogin();
		// SAML principals are marked as second-factor complete and never challenged.
		if (isSAMLLogin) {
			principal.setTFALogin(true);
			tfa_log.info("Is challengeTwoFactor required : skipped, user authenticated through SAML.");
			return false;
		}
		// Plugin and internal users skip the challenge without being marked complete.
		boolean isISC = principal != null && (principal.isPlugin() || principal.isInternalUser());
		if (isISC) {
			return false;
		}
		// A valid trust cookie marks the principal complete; for example, a returning browser with
		// a valid APM-TFA- cookie is not challenged.
		boolean isBrowserTrusted = isBrowserTFATrusted(request, response, principal.getUserId());
		if (isBrowserTrusted) {
			principal.setTFALogin(true);
		}
		tfa_log.info("Is challengeTwoFactor required : isBrowserTrusted: " + isBrowserTrusted);

		return !isBrowserTrusted;
	}

	/**
	 * Updates the 2FA request attributes
	 *
	 * @param request
	 * @param httpSession
	 * @param totpInfo
	 * @return true if an error message is to be shown
	 */
	private boolean updateTFARequestAttributes(Request request, HttpSession httpSession, TFAOTPInfo totpInfo) {
		// The request-failure key sets errormessage but does not by itself keep showErrorMsg true;
		// only the three chained cases below and the locks do.
		boolean showErrorMsg = true;
		if (httpSession.getAttribute(TFA_REQUEST_FAILURE) != null) {
			request.setAttribute("errormessage", httpSession.getAttribute(TFA_REQUEST_FAILURE));
			httpSession.removeAttribute(TFA_REQUEST_FAILURE);
		}
		// Only one of mail status, first-factor expiry or challenge failure is moved per page, in
		// that order; each is removed from the session once shown.
		if (httpSession.getAttribute(TFA_MAILSTATUS_FAILURE) != null) {
			if ((totpInfo != null) && httpSession.getAttribute(TFA_MAILSTATUS_FAILURE).equals("am.webclient.tfa.mailotp.resend.locked")) {
				// The resend lock countdown is added only when the mail status is the
				// resend-locked message.
				request.setAttribute(TFA_LOCKTIME_REMAINING, totpInfo.isResendMailOTPAttemptLocked() / 1000);
			}
			request.setAttribute("errormessage", httpSession.getAttribute(TFA_MAILSTATUS_FAILURE));
			httpSession.removeAttribute(TFA_MAILSTATUS_FAILURE);
		} else if (httpSession.getAttribute(TFA_FIRSTFACTOR_EXPIRED) != null) {
			request.setAttribute("errormessage", httpSession.getAttribute(TFA_FIRSTFACTOR_EXPIRED));
			httpSession.removeAttribute(TFA_FIRSTFACTOR_EXPIRED);
		} else if (httpSession.getAttribute(TFA_CHALLENGE_FAILURE) != null) {
			request.setAttribute(TFA_CHALLENGE_FAILURE, httpSession.getAttribute(TFA_CHALLENGE_FAILURE));
			httpSession.removeAttribute(TFA_CHALLENGE_FAILURE);
		} else {
			showErrorMsg = false;
		}
		if (httpSession.getAttribute(TFA_SEND_MAILOTP) != null) {
			request.setAttribute(TFA_SEND_MAILOTP, httpSession.getAttribute(TFA_SEND_MAILOTP));
			httpSession.removeAttribute(TFA_SEND_MAILOTP);
		}
		// An active OTP lock always forces the error view, with its remaining milliseconds turned
		// into seconds, for example 45000 becomes 45.
		if ((totpInfo != null) && totpInfo.isOTPAttemptLocked() > 0) {
			showErrorMsg = true;
			request.setAttribute(TFA_LOCKTIME_REMAINING, totpInfo.isOTPAttemptLocked() / 1000);
		} else if ((totpInfo != null) && totpInfo.isResendMailOTPAttemptLocked() > 0 && totpInfo.getResendAttemptCount() > TFAOTPInfo.MAX_RESENDS) {
			showErrorMsg = true;
			request.setAttribute("errormessage", "am.webclient.tfa.mailotp.resend.locked");
			request.setAttribute(TFA_LOCKTIME_REMAINING, totpInfo.isResendMailOTPAttemptLocked() / 1000);
		}

		return showErrorMsg;
	}

	/**
	 * Helper method to redirect user to landing page, or send the given
	 * error when no landing page is configured.
	 *
	 * @param request
	 * @param session
	 * @param response
	 * @param responseErrorCode
	 * @param error
	 * @throws IOException
	 */
	private void redirectToLandingPage(Request request, Session session, HttpServletResponse response, int responseErrorCode, String error) throws IOException {
		// With no landing page configured, the given code and message are sent.
		if (landingPage == null) {
			response.sendError(responseErrorCode, sm.getString(error));
		} else {
			// Save the current location for landing page
			String uri = request.getContextPath() + landingPage;
			// A synthetic GET for the landing page is stored as the saved request, so the next
			// successful login redirects there.
			SavedRequest saved = new SavedRequest();
			saved.setMethod("GET");
			saved.setRequestURI(uri);
			saved.setDecodedRequestURI(uri);
			session.setNote(org.apache.catalina.authenticator.Constants.FORM_REQUEST_NOTE, saved);
			response.sendRedirect(response.encodeRedirectURL(uri));
		}
	}

	private boolean didFirstFactorExpire(HttpSession httpSession) {
		// With no deadline stored, the first factor is never considered expired.
		if (httpSession.getAttribute(TFA_OTP_TIMEOUT) != null) {
			// Checks for the session integrity by comparing the first factor
			// time set before.
			long firstFactorTimeOut = Long.parseLong(String.valueOf(httpSession.getAttribute(TFA_OTP_TIMEOUT)));

			long currentTimeMillis = System.currentTimeMillis();
			tfa_log.info("Validating session integrity : First Factor time : [" + firstFactorTimeOut + "],Current time : [" + currentTimeMillis + "], Remaining: "
					+ (firstFactorTimeOut - currentTimeMillis) + " millisecs.");
			// Remaining time of zero or less counts as expired: a deadline 1000 ms ahead gives
			// 1000 and passes, one equal to now gives 0 and fails.
			if ((firstFactorTimeOut - currentTimeMillis) <= 0) {
				tfa_log.info("2FA request is invalid. User took so long to provide 2FA, so first factor expired.");
				return true;
			}
		}
		return false;
	}

	private boolean matchTwoFactorRequest(Request request) {
		// Have we authenticated previously via password
		Session session = request.getSessionInternal(false);
		if (session != null) {
			if (session.getNote(APM_PRINCIPAL_NOTE) != null) {
				return true;
			}
		}
		return false;
	}

	private boolean processMFARequest(Request request, APMUserPrincipal principal, boolean sendMailOTP) {
		boolean isTFARequestSuccess = false;
		try {
			HttpSession session = request.getSession();
			Long userId = principal.getUserId();
			// The type comes from the global setting, not from the user's stored OTP info.
			TFA_TYPE user_tfaType = APMMultiFactorAuthUtil.getTFAType();
			tfa_log.info("Prcoessing TFA request for type: " + user_tfaType.toString());
			TFAOTPInfo totpInfo = null;

			long firstFactorTimeout = APMMultiFactorAuthUtil.getFirstFactorTimeout();
			if (TFA_TYPE.EMAIL.equals(user_tfaType)) {
				// Mail OTP always shows the OTP screen; the mail is sent only on a resend,
				// otherwise TFA_SEND_MAILOTP lets the page offer sending.
				session.setAttribute(TFA_CHALLENGE_SHOWOTP_SCREEN, true);
				if (sendMailOTP) {
					String mailOTPStatus = APMMultiFactorAuthUtil.generateAndSendEmailOTPinMail(userId, principal.getUserPrincipal().getName());
					if ("am.webclient.twofactor.mail.status.success".equals(mailOTPStatus)) {
						totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(userId);
						// Save the masked user email id in session
						session.setAttribute(TFA_USER_MAILID, AMSecurityUtil.maskEmail(totpInfo.getUserMailId()));
						isTFARequestSuccess = true;
					}
					// The status key is stored whatever its value, and updateTFARequestAttributes
					// shows it as errormessage.
					session.setAttribute(TFA_MAILSTATUS_FAILURE, mailOTPStatus);
				} else {
					isTFARequestSuccess = true;
					session.setAttribute(TFA_SEND_MAILOTP, true);
				}
			} else if (TFA_TYPE.TOTP.equals(user_tfaType)) {
				totpInfo = APMMultiFactorAuthUtil.getUserTFAOTPInfo(userId);
				boolean totpStatus = totpInfo != null;
				if (totpStatus) {
					/*
					 * If totp app is not configured yet, we are redirecting the
					 * page to totp configuration page
					 */
					if (!totpInfo.isAppConfigured()) {
						/*
						 * If totp app is not configured, For first time, we
						 * expect user to continue configuration. We give extra
						 * time window to finish the same.
						 */
						firstFactorTimeout *= 2;
						session.setAttribute(TFA_TOTP_APP_NOTCONFIGURED, "true");
					} else {
						session.setAttribute(TFA_CHALLENGE_SHOWOTP_SCREEN, true);
					}
				} else {
					tfa_log.info("TOTP Info is not available for user : " + userId + ", userName : " + principal.getName());
				}
				// The TOTP step succeeds only when OTP info exists for the user.
				isTFARequestSuccess = totpStatus;
			}

			if (isTFARequestSuccess) {
				// The deadline is set only when absent, so a resend does not extend the
				// first-factor window.
				if (session.getAttribute(TFA_OTP_TIMEOUT) == null) {
				session.setAttribute(TFA_OTP_TIMEOUT, System.currentTimeMillis() + firstFactorTimeout);
				}
				session.setAttribute(TFA_AUTHENTICATOR_TYPE, user_tfaType.toString());
				// The trust validity value is stored for the page that offers the trust-browser
				// option.
				session.setAttribute(TFA_BROWSER_TRUSTDAYS, APMMultiFactorAuthUtil.getTFABrowserCookieValidity());
			}

		} catch (Exception e) {
			// Any exception leaves the result false, so the caller sets TFA_REQUEST_FAILURE and
			// does not park the principal.
			e.printStackTrace();
		}
		return isTFARequestSuccess;
	}

	/**
	 * Process 2FA OTP password.
	 *
	 * @param request
	 *            Current request
	 * @param principal
	 *            Current userPrincipal.
	 * @param httpSession
	 *            Http session to read/write 2FA attributes
	 * @param user_otp
	 *            User's 2FA otp password information.
	 *
	 * @return true if 2FA request is processed successfully, false otherwise
	 */
	private boolean processMFAChallenge(Request request, HttpSession httpSession, APMUserPrincipal principal, TFAOTPInfo user_otp) throws Exception {
		boolean otpChallengeSuccess = false;
		try {
			TFA_TYPE user_tfaType = user_otp.getUserTFAType();
			// Check whether the otp attempt is rate-limited or not

			if ((user_otp.isOTPAttemptLocked() > 0) || (TFA_TYPE.EMAIL.equals(user_tfaType) && user_otp.isResendMailOTPAttemptLocked() > 0)) {
				tfa_log.info("2FA OTP attempt is locked till OTP attempt : " + user_otp.isOTPAttemptLocked() / 1000 + " seconds or due to resendOTP attempts : "
						+ user_otp.isResendMailOTPAttemptLocked());
				return false;
			}

			String two_factor_password = request.getParameter(TWO_FACTOR_PARAM);
			Long userId = principal.getUserId();

			// An OTP is accepted only once.
			boolean isValidOTP = user_otp.isValidOTP(two_factor_password);
			if (isValidOTP && !user_otp.isCompletedTOTP(two_factor_password)) {
				user_otp.addToCompletedTOTPList(two_factor_password);
				// The first valid TOTP marks the app configured for the user, and the attempt
				// counter is then reset.
				if (TFA_TYPE.TOTP.equals(user_tfaType)) {
					if (!user_otp.isAppConfigured()) {
						user_otp.setAppConfigured(true, userId);
					}
					user_otp.clearOTPAttempts();
				} else if (TFA_TYPE.EMAIL.equals(user_tfaType)) {
					// Invalidate the mail OTP info here
					APMMultiFactorAuthUtil.removeUserTFAOTPInfo(userId);
				}
				otpChallengeSuccess = true;
			} else {
				// Rejected or already-used codes are counted, and that count feeds the OTP attempt
				// lock checked above.
				user_otp.recordOTPAttempt();
				tfa_log.info("2FA TOTP isValidOTP : " + isValidOTP + " | Completed OTP : " + user_otp.isCompletedTOTP(two_factor_password) + " - recorded attempt - "
						+ user_otp.getTOTPAttemptCount());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions are printed and return false, so the caller treats them as a failed
		// challenge.
		return otpChallengeSuccess;
	}

	private boolean isBrowserTFATrusted(Request request, HttpServletResponse response, Long userId) {
		boolean isBrowserTFATrusted = false;
		try {
			Cookie[] cookies = request.getCookies();
			for (int i = 0; i < cookies.length; i++) {
				// Only cookies with the APM-TFA- prefix are considered, and one valid token is
				// enough; the loop still continues over the rest.
				if (cookies[i].getName().startsWith("APM-TFA-")) {
					String token = cookies[i].getValue();
					if (APMMultiFactorAuthUtil.isValidTFATrustToken(userId, token)) {
						isBrowserTFATrusted = true;
						continue;
					}
					// Invalid trust cookies are sent back empty with max age 0 and the same path,
					// flags and name, so the browser deletes them.
					cookies[i].setValue("");
					cookies[i].setMaxAge(0);
					cookies[i].setPath("/j_security_check");
					cookies[i].setSecure(request.isSecure());
					cookies[i].setHttpOnly(true);
					response.addCookie(cookies[i]);

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBrowserTFATrusted;
	}

	private void setBrowserTrustCookie(HttpServletRequest request, HttpServletResponse response, Long userId) {

		try {
			int validitySeconds = APMMultiFactorAuthUtil.getTFABrowserCookieValidityInSeconds();
			// Requires the trustBrowser checkbox to be "on" and a positive validity; otherwise no
			// cookie is issued.
			if (request.getParameter("trustBrowser") != null && request.getParameter("trustBrowser").equals("on") && validitySeconds > 0) {

				String cookieTokenValue = APMMultiFactorAuthUtil.addTwoFactorToken(userId);
				if (cookieTokenValue != null) {
					// A random 16-character suffix gives each trusted browser its own cookie name,
					// so several can coexist.
					String cookieTokenName = "APM-TFA-" + AMSecurityUtil.getAlphaNumericValue(16);
					Cookie cookie = new Cookie(cookieTokenName, cookieTokenValue);
					// The path limits the cookie to login posts, and it is marked secure only when
					// the request itself is secure.
					cookie.setPath("/j_security_check");
					cookie.setSecure(request.isSecure());
					cookie.setHttpOnly(true);
					cookie.setMaxAge(validitySeconds);
					response.addCookie(cookie);
				}
				tfa_log.info("TFA trust Cookie added status : " + (cookieTokenValue != null));
			}
		} catch (Exception e) {
			// A failure here is only logged, and the completed second-factor login stands.
			tfa_log.info("Exception while adding trust Cookie " + e.getMessage());
		}
	}

	private void clearTFASessionAttributes(HttpSession httpSession) {
		// Also removes the deadline, so the next password login starts a new first-factor window.
		httpSession.removeAttribute(TFA_OTP_TIMEOUT);
		httpSession.removeAttribute(TFA_REQUEST_FAILURE);
		httpSession.removeAttribute(TFA_CHALLENGE_SUCCESS);
		httpSession.removeAttribute(TFA_CHALLENGE_FAILURE);
		httpSession.removeAttribute(TFA_CHALLENGE_SHOWOTP_SCREEN);
		httpSession.removeAttribute(TFA_FIRSTFACTOR_EXPIRED);
		httpSession.removeAttribute(TFA_TOTP_APP_NOTCONFIGURED);
		httpSession.removeAttribute(TFA_MAILSTATUS_FAILURE);
		httpSession.removeAttribute(TFA_SEND_MAILOTP);
		httpSession.removeAttribute(TFA_AUTHENTICATOR_TYPE);
		httpSession.removeAttribute(TFA_BROWSER_TRUSTDAYS);
		httpSession.removeAttribute(TFA_SHOW_AMLOGIN_JSP);
		httpSession.removeAttribute(TFA_LOCKTIME_REMAINING);
		httpSession.removeAttribute(TFA_USER_MAILID);
		tfa_log.info("Successfully cleared TFA session attributes");
	}

	private Properties getLoginUserDetails(HttpServletRequest request, Boolean isSAMLRequest) {
		Properties loginDetails = new Properties();
		try {
			String username = getDecryptedCredential(request, org.apache.catalina.authenticator.Constants.FORM_USERNAME);
			if(isSAMLRequest)
				 username = (String) request.getSession(false).getAttribute("j_username");
			String userAgent = request.getHeader("User-Agent");
			// An absent or empty name is recorded as "-" rather than left blank.
			if (username == null || "".equalsIgnoreCase(username)) {
				username = "-";
			} else {
				// A domain prefix is stripped as elsewhere: "CORP\alice" is recorded as "alice".
				String[] userNameArray = username.trim().split("\\\\",2); // No I18N
				if(userNameArray.length > 1) username = userNameArray[1];
			}
			loginDetails.put("USERNAME", username);
			loginDetails.put("HOSTNAME", AuditUtil.changeLoopBackAddress(request.getRemoteHost()));
			loginDetails.put("BROWSER", AuditUtil.getBrowserNameFromUserAgent(userAgent));
			loginDetails.put("OS", AuditUtil.getOSFromUserAgent(userAgent));
		} catch (Exception ex) {
			// On error the Properties gathered so far are returned, so callers can still add
			// DETAILS and record them.
			tfa_log.info("APMFormAuthenticator :: getLoginUserDetails() :: " + "Exception occured while setting the user details in properties. Error Message: " + ex.getMessage());
		}
		return loginDetails;
	}
	/*
	 * Taking up authentication for SAML since a multitude of operations happen apart from just authentication
	 */
	public static Principal samlAuthenticate(String username){
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			Boolean isDomainUser = UserUtil.isDomainUser(username);
            String loginCheckQuery = "SELECT UPT.USERID,UPT.USERNAME,UGT.GROUPNAME,UPT.RESTRICTEDADMIN FROM AM_UserPasswordTable UPT,AM_UserGroupTable UGT WHERE UPT.USERNAME=UGT.USERNAME AND UPPER(UPT.USERNAME) = ? ORDER BY GROUPNAME";//No I18N
            // Domain users are joined to their domain controller so its PERMISSION column can be
            // read; other users keep permission 1.
            if(isDomainUser){
                loginCheckQuery = "SELECT UPT.USERID,UPT.USERNAME,UGT.GROUPNAME,UPT.RESTRICTEDADMIN,DC.PERMISSION FROM AM_UserPasswordTable UPT ,AM_UserGroupTable UGT ,AM_DOMAINCONTROLLERS DC,AM_DOMAINUSER_MAPPER DUM WHERE UPT.USERNAME=UGT.USERNAME AND DC.ID=DUM.DOMAINID AND DUM.USERID=UPT.USERID AND UPPER(UPT.USERNAME) = ? ORDER BY GROUPNAME";//No I18N
            }
            ps = AMConnectionPool.getPreparedStatement(loginCheckQuery);
			// Both sides are upper-cased, so the name match ignores case.
			ps.setString(1, username.toUpperCase());
			rs = AMConnectionPool.executeQuery(ps);
			 // Only the first row is used, which is the first group name in sort order.
			 if(rs.next()){
				 Long loginUserId = rs.getLong("USERID");
				 String loginUserName = rs.getString("USERNAME");
				 String loginUserRole = rs.getString("GROUPNAME");
				 Integer isDelegatedAdmin = rs.getInt("RESTRICTEDADMIN");
				 Integer loginUserPermission = 1;

				 if(isDomainUser) {
					 loginUserPermission = rs.getInt("PERMISSION");
				 }
				 ArrayList<String> list = new ArrayList<>();
				 // An admin or enterprise admin whose domain permission is 0 is downgraded: to
				 // OPERATOR when RESTRICTEDADMIN is 0, otherwise to USERS.
				 if ((UserCreationUtil.ROLES.ADMIN.toString().equalsIgnoreCase(loginUserRole) || UserCreationUtil.ROLES.ENTERPRISEADMIN.toString().equalsIgnoreCase(loginUserRole)) && loginUserPermission == 0) {
					 if (isDelegatedAdmin == 0) {
						 list.add(UserCreationUtil.ROLES.OPERATOR.toString());
					 } else {
						 list.add(UserCreationUtil.ROLES.USERS.toString());
					 }
				 } else {
					 // Other users keep their group role; admins and enterprise admins also get
					 // USERS, for example ADMIN gives [ADMIN, USERS].
					 list.add(loginUserRole);
					 if (UserCreationUtil.ROLES.ADMIN.toString().equalsIgnoreCase(loginUserRole) || UserCreationUtil.ROLES.ENTERPRISEADMIN.toString().equalsIgnoreCase(loginUserRole)) {
						 list.add(UserCreationUtil.ROLES.USERS.toString());
					 }
				 }
				 Boolean isValidateBusinessHours = UserUtil.validateBusinessHours(username);
				 if(!isValidateBusinessHours){
					 return null;
				 }
				 // The principal carries no password, and the SAML mark makes
				 // isChallengeTwoFactorRequired skip the second factor.
				 APMUserPrincipal customUserPrincipal = new APMUserPrincipal(loginUserName, null, list, loginUserId); //No I18N
				 customUserPrincipal.setSAMLLogin(true);
				 return customUserPrincipal;
			 }
		} catch (Exception ex) {
			AMLog.debug("APMFormAuthenticator :: samlAuthenticate() :: " + "Exception while getting the generating user principal during SAML User Login User Monitor Group Mapping. Error Message: " + ex.getMessage()); //No I18N
			ex.printStackTrace();
		} finally {
			// Runs on every exit, including the early null return for business hours.
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return null;
	}

	protected String savedRequestURL(Session session) {
		SavedRequest saved = (SavedRequest) session.getNote(org.apache.catalina.authenticator.Constants.FORM_REQUEST_NOTE);
		if (saved == null)
			return (null);
		// Rebuilds the saved URI with its query string, for example "/app/page" plus "a=1" gives
		// "/app/page?a=1".
		StringBuilder sb = new StringBuilder(saved.getRequestURI());
		if (saved.getQueryString() != null) {
			sb.append('?');
			sb.append(saved.getQueryString());
		}

		// DON'T ALLOW //
		while (sb.length() > 1 && sb.charAt(1) == '/') {
			sb.deleteCharAt(0);
		}

		return sb.toString();
	}
}
