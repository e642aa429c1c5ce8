/*
 * Turns a string into its 32-character MD5 hex digest.
 */
package com.evneren.app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** Lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String getMD5(String source) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Masking with 0xf drops sign extension: byte -1 gives "f" then "f", and 0x0a
				// gives "0a", so each byte is two digits.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Made unchecked so callers need no catch; a null source fails earlier with a
			// NullPointerException.
			throw new IllegalStateException(e);
		}
	}
}
