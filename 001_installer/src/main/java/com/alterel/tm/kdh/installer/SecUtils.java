/*
 * Encrypts and decrypts with DES in ECB mode with PKCS5 padding, using one key built once for the
 * class. encrypt returns uppercase hex while decrypt expects raw bytes and returns UTF-8 text, so
 * a hex value from encrypt must pass through hexToByteArray before decrypt.
 */
package com.alterel.tm.kdh.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SecUtils {


	/**
	 * ECB encrypts each 8-byte block on its own; PKCS5 padding always adds between 1 and 8 bytes.
	 */
	private static final String COMMON_DES_ALG = "DES/ECB/PKCS5Padding";
	private static final SecretKey SECRET_KEY;

	static {
		// Built once when the class loads; a failure is rethrown unchecked, so the class fails to
		// initialize and every later use fails as well.
		try {
			SECRET_KEY = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("".getBytes()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The result is the ciphertext in uppercase hex, two chars per byte: 5 input bytes pad to one
	 * 8-byte block, giving 16 hex chars, while 8 input bytes gain a full padding block, giving 32
	 * hex chars.
	 */
	public static String encrypt(byte[] data) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance(COMMON_DES_ALG);
		cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY);
		final ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length);
		try {
			if (data.length > 0) { // update gives null, not an empty array, for empty input
				buf.write(cipher.update(data));
			}
			buf.write(cipher.doFinal());
		} catch (IOException e) {
			// truly unexpected result
		}
		return toHex(buf.toByteArray());
	}

	/**
	 * A wrong key or damaged data makes doFinal throw a padding error, which reaches the caller as
	 * a GeneralSecurityException.
	 */
	public static String decrypt(byte[] data) throws GeneralSecurityException, UnsupportedEncodingException {

		final Cipher cipher = Cipher.getInstance(COMMON_DES_ALG);
		cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY);
		final ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length);
		try {
			if (data.length > 0) { // update gives null, not an empty array, for empty input
				buf.write(cipher.update(data));
			}
			buf.write(cipher.doFinal());
		} catch (IOException e) {
			// truly unexpected result
		}
		return new String(buf.toByteArray(), "utf8");
	}

	private static String toHex(byte[] data) {
		StringBuilder res = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xFF keeps negative bytes from sign-extending: byte 0xAF gives high 10
			// and low 15, written "AF".
			final int high = (b & 0xFF) >> 4;
			final int low = b & 0xF;
			res.append(toHex(high));
			res.append(toHex(low));
		}
		return res.toString();
	}

	private static char toHex(int v) {
		if (v >= 0 && v <= 9) {
			return (char) ('0' + v);
		} else if (v >= 10 && v <= 15) {
			return (char) ('A' + v - 10);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Reverses toHex and accepts either letter case: "af" gives byte 0xAF. The input must have
	 * even length, or charAt reads past the end and throws.
	 */
	public static byte[] hexToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

}
