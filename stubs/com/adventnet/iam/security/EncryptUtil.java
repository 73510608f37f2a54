/*
 * Stand-in for the security filter library's decryption of values a client encrypted with its own key.
 */
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

	/**
	 * Decrypts Base64( IV (16 bytes) || AES/CBC/PKCS5Padding cipher text ) with the key bytes as given.
	 */
	public static String decrypt(String value, byte[] key) throws Exception {
		byte[] data = Base64.getDecoder().decode(value);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
