package com.calvodex.appmanager.tomcat.realm;

import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.MyThreadLocal;
import com.calvodex.appmanager.tomcat.authenticator.APMFormAuthenticator;
import com.calvodex.appmanager.tomcat.principal.APMUserPrincipal;

import java.security.Principal;
import java.util.Arrays;

import org.apache.catalina.realm.RealmBase;

/**
 * The users of AM_UserPasswordTable. The stored password is compared by the configured CredentialHandler
 * (SHA-256 hex); the principal has the roles APMFormAuthenticator.samlAuthenticate builds, and there is
 * none outside the user's business hours. A sign-in from the parent program (MyThreadLocal.getIsOpm()) has no
 * password check and gives a plug-in principal.
 */
public class APMRealm extends RealmBase {

	@Override
	public Principal authenticate(String username, String credentials) {
		if (!MyThreadLocal.getIsOpm()) {
			return super.authenticate(username, credentials);
		}
		APMUserPrincipal principal = (APMUserPrincipal) getPrincipal(username);
		if (principal != null) {
			principal.setPlugin(true);
		}
		return principal;
	}

	@Override
	protected String getPassword(String username) {
		return DBUtil.getValue("SELECT PASSWORD FROM AM_UserPasswordTable WHERE USERNAME = ?", username);
	}

	@Override
	protected Principal getPrincipal(String username) {
		APMUserPrincipal saml = (APMUserPrincipal) APMFormAuthenticator.samlAuthenticate(username);
		return saml == null ? null : new APMUserPrincipal(saml.getName(), null, Arrays.asList(saml.getRoles()), saml.getUserId());
	}
}
