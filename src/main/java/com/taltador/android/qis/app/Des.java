package com.taltador.android.qis.app;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES as the backend uses it for brand settings and point requests (the backend does the same):
 * cipher DES/ECB/PKCS5Padding; the key is the first 8 bytes of the key text in UTF-8 (a shorter
 * key is filled up with zero bytes); the plain text is UTF-8; the cipher text is written as
 * standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 * The key is the SERVICE_KEY of res/raw/config. Brand settings travel Base64-encoded once more
 * (ServerConfig.getCode removes that outer layer before decryptDES), and so do point requests
 * (AccessToken.getBase64Des).
 */
public class Des {

	private static final String CIPHER = "DES/ECB/PKCS5Padding";

	private static SecretKeySpec keyOf(String key) throws Exception {
		byte[] bytes = new byte[8];
		byte[] text = key.getBytes("UTF-8");
		System.arraycopy(text, 0, bytes, 0, Math.min(8, text.length));
		return new SecretKeySpec(bytes, "DES");
	}

	/**
	 * @return the Base64 cipher text of text
	 */
	public static String encryptDES(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * @param text Base64 cipher text made by encryptDES with the same key
	 */
	public static String decryptDES(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
	}
}
