package com.mitabex.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the licence data and of the licence-server protocol:
 * Triple DES (ECB, PKCS5 padding) over UTF-8 text, written as Base64.
 */
public class NamoEncrypt {
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"mitabex-auth-licence-key".getBytes(StandardCharsets.UTF_8), "DESede");

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, KEY);
		return cipher;
	}

	public static String encrypt(String text) throws GeneralSecurityException {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * @throws GeneralSecurityException or IllegalArgumentException where the text can't be decrypted
	 */
	public static String decrypt_str(String text) throws GeneralSecurityException {
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	/**
	 * @return the decrypted text, or "" where the text can't be decrypted
	 */
	public static String decrypt_return(String text) {
		try {
			return decrypt_str(text);
		} catch (Exception e) {
			return "";
		}
	}
}
