package com.adventnet.appmanager.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values kept encrypted: Base64( IV (16 bytes) || AES/CBC/PKCS5Padding cipher text ).
 */
public class AMEncryption {

	/**
	 * Decrypts with the server's crypt key, the characters of system property am.crypt.key. Throws when
	 * the value does not decrypt.
	 */
	public static String decryptUsingAMCryptKey(String value) throws Exception {
		return decrypt_AES_CBC_withKey(System.getProperty("am.crypt.key").getBytes(StandardCharsets.UTF_8), value);
	}

	public static String decrypt_AES_CBC_withKey(byte[] key, String value) throws Exception {
		byte[] data = Base64.getDecoder().decode(value.trim());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
