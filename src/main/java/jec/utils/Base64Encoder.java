package jec.utils;

import java.util.Base64;

/**
 * Standard base64 (RFC 4648 alphabet, with padding).
 */
public class Base64Encoder {

	/**
	 * Encodes without line breaks.
	 */
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

}
