/*
 * Decrypts AES-CBC data in one call and can also turn the plain bytes into text.
 */
package se.bradavo.SelvevikCore.algorithms;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import se.bradavo.SelvevikCore.connetion.BLEnvironment;

/**
 * AES in CBC mode with PKCS5 padding. The caller gives the key and the 16-byte IV; a 16-byte key
 * makes it AES-128.
 */
public class ACAES128 {

	public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
		// A new Cipher is made on every call, so the static methods share no cipher state between
		// threads.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// doFinal checks and strips the padding; a wrong key, a wrong IV or corrupted data most
		// often throws BadPaddingException here.
		return cipher.doFinal(data);
	}

	/** The plain bytes are read as text in BLEnvironment.ENCODING. */
	public static String decryptToString(byte[] key, byte[] iv, byte[] data) throws Exception {
		return new String(decrypt(key, iv, data), BLEnvironment.ENCODING);
	}
}
