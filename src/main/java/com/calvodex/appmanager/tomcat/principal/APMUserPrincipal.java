/*
 * Represents an authenticated Tomcat user as a GenericPrincipal extended with a numeric user id
 * and a set of login flags. The constructor passes the name, password and roles to
 * GenericPrincipal and keeps the id. Every flag starts false and changes only through its setter,
 * so code that builds the principal must set the flags it needs after construction.
 * getDetailsToPrint turns the name, roles, id and some of the flags into one line of text.
 */
package com.calvodex.appmanager.tomcat.principal;

import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;

public class APMUserPrincipal extends GenericPrincipal {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor; it may be null, and getDetailsToPrint then prints "null".
	 */
	private Long userId;

	private boolean isTFALogin = false;
	private boolean isInternalUser = false;
	private boolean isPlugin = false;
	private boolean isADAuth = false;
	private boolean isSAMLLogin = false;
	private boolean isPasswordUpdateRequired = false;
	private boolean isPasswordExpired = false;
	private boolean isDefaultPassword  =false;

	public Long getUserId() {
		return userId;
	}

	public APMUserPrincipal(String name, String password, List<String> roles, Long user_id) {
		super(name, password, roles);
		userId = user_id;
	}

	public boolean isTFALogin() {
		return isTFALogin;
	}

	public void setTFALogin(boolean isTFALogin) {
		this.isTFALogin = isTFALogin;
	}

	public boolean isInternalUser() {
		return isInternalUser;
	}

	public void setInternalUser(boolean isInternalUser) {
		this.isInternalUser = isInternalUser;
	}

	public boolean isPlugin() {
		return isPlugin;
	}

	public void setPlugin(boolean isPlugin) {
		this.isPlugin = isPlugin;
	}

	public boolean isADAuth() {
		return isADAuth;
	}

	public void setADAuth(boolean isADAuth) {
		this.isADAuth = isADAuth;
	}

	public boolean isSAMLLogin() {
		return isSAMLLogin;
	}

	public void setSAMLLogin(boolean isSAMLLogin) {
		this.isSAMLLogin = isSAMLLogin;
	}

	public boolean isPasswordUpdateRequired() {
		return isPasswordUpdateRequired;
	}

	public void setPasswordUpdateRequired(boolean isPasswordUpdateRequired) {
		this.isPasswordUpdateRequired = isPasswordUpdateRequired;
	}

	public boolean isPasswordExpired() {
		return isPasswordExpired;
	}

	public void setPasswordExpired(boolean isPasswordExpired) {
		this.isPasswordExpired = isPasswordExpired;
	}

	public boolean isDefaultPassword()
	{
		return isDefaultPassword;
	}

	public void setDefaultPassword(boolean isDefaultPassword)
	{
		this.isDefaultPassword = isDefaultPassword;
	}

	/**
	 * Joins the roles with commas and no spaces. For example, name "admin", roles ADMIN and USER,
	 * and id 7 give "APMUserPrincipal - User Name : 'admin', Roles : [ADMIN,USER], userId:7,
	 * isPlugin:false, ...", and an empty role array gives "[]".
	 */
	public String getDetailsToPrint(){
		StringBuilder sb = new StringBuilder();
		sb.append("APMUserPrincipal - User Name : '");
        sb.append(this.name);
        sb.append("', Roles : [");
        for(int i = 0; i < this.roles.length; i++) {
            sb.append(this.roles[i]);
            if(i != this.roles.length - 1) {
                sb.append(",");
            }
        }
        sb.append("], userId:" + userId);
		sb.append(", isPlugin:" + isPlugin);
		sb.append(", isInternalUser:" + isInternalUser);
		sb.append(", isADAuth:" + isADAuth);
		sb.append(", isTFALogin:" + isTFALogin);
		sb.append(", isSAMLLogin:" + isSAMLLogin);
		return sb.toString();
	}
}
