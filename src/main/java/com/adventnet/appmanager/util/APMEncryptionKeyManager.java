package com.adventnet.appmanager.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The server's RSA private key, which decrypts the keys clients encrypt with its public key. The key is a
 * PKCS#8 PEM file: system property am.rsa.privatekey.file, else ${catalina.base}/conf/apm-private.pem.
 */
public class APMEncryptionKeyManager {

	public APMEncryptionKeyManager() {
	}

	/**
	 * RSA/ECB/PKCS1Padding decryption of a Base64 value.
	 */
	public byte[] decryptWithPrivateKey(String value) throws Exception {
		String file = System.getProperty("am.rsa.privatekey.file", System.getProperty("catalina.base") + "/conf/apm-private.pem");
		String pem = new String(Files.readAllBytes(Paths.get(file)), "US-ASCII").replaceAll("-----[^-]+-----|\\s", "");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
		return cipher.doFinal(Base64.getDecoder().decode(value.trim()));
	}
}
