/*
 * Decodes Base64 bytes through android.util.Base64 with the DEFAULT flags, which use the standard
 * alphabet.
 */
package se.bradavo.SelvevikCore.algorithms;

import android.util.Base64;

/**
 * Base64 through the platform's decoder.
 */
public class ACBase64 {

	/** Line breaks in the input are skipped. Bad input throws IllegalArgumentException. */
	public static byte[] decode(byte[] input) {
		return Base64.decode(input, Base64.DEFAULT);
	}
}
