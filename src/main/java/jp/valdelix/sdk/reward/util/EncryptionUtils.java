/*
 * Lets callers encrypt and decrypt strings without handling javax.crypto. Both public methods
 * build their key with key() and so must be given the same password. Any failure prints a stack
 * trace and returns null instead of throwing, so callers must check for null.
 */
package jp.valdelix.sdk.reward.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 under a key made from the password (its MD5 digest). ECB mode, so the same password and
 * text always give the same Base64 text: stored values are found again by their encrypted names.
 */
public class EncryptionUtils {
	
	/**
	 * Each call gets its own Cipher from this transformation, so no cipher state is shared between
	 * calls or threads.
	 */
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	
	/**
	 * Returns the Base64 text of the encrypted UTF-8 bytes, or null on failure.
	 */
	public static String encryptAES128(String password, String text) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(password));
			// NO_WRAP keeps the output on one line; decryptAES128 must decode with the same flag.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the text that encryptAES128 was given, or null when the password is wrong or the
	 * text was not made by encryptAES128.
	 */
	public static String decryptAES128(String password, String text) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(password));
			// A wrong password usually fails the padding check and lands in the catch, which
			// returns null.
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static SecretKeySpec key(String password) throws Exception {
		// MD5 gives 16 bytes, and that length is what makes this an AES-128 key. A null password
		// throws here, so the caller returns null.
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")), "AES");
	}
}
