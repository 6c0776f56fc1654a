/*
 * Encrypts and decrypts short texts with AES in CBC mode, taking both the key and the IV from the
 * seed, so both calls need the same seed. The ciphertext is stored as lowercase hex.
 */
package com.evrorex.service.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts (remembered form values) with a key derived from a seed.
 * The result is hex text; decrypt(seed, encrypt(seed, x)) gives x back.
 */
public class SimpleCrypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String seed, String clear) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), iv(seed));
		return toHex(cipher.doFinal(clear.getBytes("UTF-8")));
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seed), iv(seed));
		return new String(cipher.doFinal(fromHex(encrypted.trim())), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// The first 16 bytes of the SHA-256 digest give a 128-bit AES key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	private static IvParameterSpec iv(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
		// The MD5 digest is 16 bytes long, the AES block size that a CBC IV must have.
		return new IvParameterSpec(digest);
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// The & 0xff turns a negative byte into its unsigned value, so byte -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// Two hex digits make one byte; an odd last digit is ignored.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
