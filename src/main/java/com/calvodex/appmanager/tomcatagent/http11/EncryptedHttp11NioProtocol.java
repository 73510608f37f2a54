/*
 * Tomcat NIO HTTP/1.1 protocol whose keystore and truststore password setters take an encrypted
 * value, decrypt it and pass the plain text to the parent.
 */
package com.calvodex.appmanager.tomcatagent.http11;

import com.adventnet.appmanager.util.FIPSUtil;

import org.apache.coyote.http11.Http11NioProtocol;

public class EncryptedHttp11NioProtocol extends Http11NioProtocol
{

	public EncryptedHttp11NioProtocol()
	{
		super();
	}

	@Override
	public void setKeystorePass(String pass)
	{
		try
		{
			super.setKeystoreType(FIPSUtil.getKeyStoreType());
			// Looks up AMEncryption by reflection and calls its static decryptUsingAMCryptKey. A
			// missing class or method, a failed decryption or a non-String result all land in the
			// catch block.
			String keystorePwd = (String) Class.forName("com.adventnet.appmanager.util.AMEncryption").getMethod("decryptUsingAMCryptKey", String.class).invoke(null, pass);
            super.setKeystorePass(keystorePwd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the parent gets a fixed literal password instead of the given value.
			super.setKeystorePass("appmanager");
		}
	}

	@Override
	public void setTruststorePass(String pass)
	{
		try
		{
			super.setKeystoreType(FIPSUtil.getKeyStoreType());
			String truststorePwd = (String) Class.forName("com.adventnet.appmanager.util.AMEncryption").getMethod("decryptUsingAMCryptKey", String.class).invoke(null, pass);
            super.setTruststorePass(truststorePwd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			super.setTruststorePass("appmanager");
		}
	}

}
