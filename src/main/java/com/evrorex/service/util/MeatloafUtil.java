/*
 * Encrypts and decrypts strings with AES in CBC mode, marking ciphertext by appending ".e" to its
 * Base64 form. Every call goes through cipher, which derives the key and IV afresh, with nothing
 * cached. It takes a secret obtained through ConfigCipher from the app config, hashes it with
 * SHA-512, masks it with CryptoConstants.passwordMask and stretches it with PBKDF2 over
 * CryptoConstants.salt. decrypt and encrypt use a 32-byte key, while decryptRaw uses the first 16
 * bytes of the same derived output.
 */
package com.evrorex.service.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.evrorex.CryptoConstants;
import com.evrorex.ui.framework.AppContext;

public class MeatloafUtil {

	/**
	 * Thrown only by decrypt when trimming is requested and the value lacks the ".e" marker.
	 */
	public static class NotMeatloafException extends Exception {

		public NotMeatloafException() {
			super();
		}

		public NotMeatloafException(String message) {
			super(message);
		}

	}

	public static String decrypt(String value) throws NotMeatloafException {
		return decrypt(value, true);
	}

	/**
	 * With trim set, the value must end in ".e" and everything from the first ".e" on is dropped
	 * before Base64 decoding. The Base64 alphabet has no '.', so that first match is the marker,
	 * and "X.e" becomes "X". With trim unset, nothing is checked and the whole string is decoded.
	 */
	public static String decrypt(String value, Boolean trim)
			throws NotMeatloafException {
		String result = null;

		if (!isEncrypted(value) && trim) {
			throw new NotMeatloafException("Value was never encrypted.");
		}

		byte[] result_ = cipher(
				Cipher.DECRYPT_MODE,
				Base64.decode(trim ? value.substring(0, value.indexOf(".e"))
						: value, 0), 32);
		try {
			result = new String(result_, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}

	/**
	 * Takes bare Base64 with no marker and decrypts with a 16-byte key, which is the first half of
	 * the 32-byte key used by decrypt. The IV is the same, so this path and decrypt cannot read
	 * each other's ciphertext.
	 */
	public static String decryptRaw(String value) {
		String result = null;

		byte[] result_ = cipher(Cipher.DECRYPT_MODE, Base64.decode(value, 0), 32 / 2);
		try {
			result = new String(result_, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}

	/**
	 * A value that already ends in ".e" is returned unchanged, so encrypting twice gives the same
	 * string as encrypting once. Base64 flag 0 is DEFAULT, whose line breaks Base64.decode
	 * accepts.
	 */
	public static String encrypt(String value) {
		if (isEncrypted(value)) {
			return value;
		} else {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, value.getBytes(),
					32), 0) + ".e";
		}
	}

	/**
	 * keySize picks how many leading bytes of the derived material form the AES key: 32 for
	 * AES-256 or 16 for AES-128.
	 */
	private static byte[] cipher(int mode, byte[] value, int keySize) {
		byte[] singleKeyData = "fake class name data".getBytes();
		try {
			singleKeyData = ConfigCipher
					.create(AppContext.getInstance().getAppConfig())
					.decrypt("P6u687EeR7fQKajGzw0gcA==.KRQdJXP1agtgVHaStC/uaw==")
					.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
		} catch (NoSuchPaddingException | NoSuchAlgorithmException
				| BadPaddingException | IllegalBlockSizeException
				| InvalidKeyException | InvalidAlgorithmParameterException e1) {
			e1.printStackTrace();
		}

		// SHA-512 yields 512 / 8 = 64 bytes, so the mask loop below may index at most 64 hash
		// bytes.
		final int DEFAULT_KEY_SIZE = 512 / 8;
		byte[] hash = new byte[DEFAULT_KEY_SIZE];
		MessageDigest hasher;
		try {
			hasher = MessageDigest.getInstance("SHA-512");
			hasher.update(singleKeyData);
			hasher.digest(hash, 0, DEFAULT_KEY_SIZE);
		} catch (NoSuchAlgorithmException e) {
			Log.e("MeatloafUtil NoSuchALgorithmException", e.getMessage());
			hash = "big fat mess".getBytes();
		} catch (DigestException e) {
			Log.e("MeatloafUtil DigestException", e.getMessage());
		}
		byte[] singleKey = hash.clone();
		singleKey = singleKey.clone();
		byte[] part1 = CryptoConstants.passwordMask;
		byte[] part2 = CryptoConstants.salt;
		byte[] singleKey2 = new byte[part1.length];
		for (int i = 0; i < part1.length; i++) {
			// Bytes are XORed pairwise over the mask's length, which must not exceed the 64-byte
			// hash.
			singleKey2[i] = (byte) (part1[i] ^ singleKey[i]);
		}

		// always derives a 32-byte key slot followed by a 16-byte IV
		byte[] keyAndIV = new byte[32 + 128 / 8];
		char[] password = new char[singleKey2.length];
		for (int i = 0; i < singleKey2.length; i++) {
			password[i] = (char) singleKey2[i];
		}
		try {
			// 1000 iterations over the salt, asking for 8 * 48 = 384 bits, which is 48 bytes.
			PBEKeySpec spec = new PBEKeySpec(password, part2, 1000,
					8 * keyAndIV.length);
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBKDF2withHmacSHA1");
			keyAndIV = factory.generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException e) {
			Log.e("MeatloafUtil NoSuchAlgorithmException", e.getMessage());

		} catch (InvalidKeySpecException e) {
			Log.e("MeatloafUtil InvalidKeySpecException", e.getMessage());
		}

		byte[] keyBytes = Arrays.copyOfRange(keyAndIV, 0, keySize);
		// The IV is always bytes 32 to 47. With a 16-byte key, bytes 16 to 31 go unused.
		byte[] ivBytes = Arrays.copyOfRange(keyAndIV, 32, keyAndIV.length);

		byte[] result = new byte[value.length + 16];
		try {
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			// PKCS7 padding rounds encrypted length up to the next multiple of 16, so 20 plaintext
			// bytes give 32 and exactly 32 give 48.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(mode, key, iv);
			result = cipher.doFinal(value);
		} catch (Exception e) {
			Log.e("MeatloafUtil decrypt fail", e.getMessage());

		}

		return result;
	}

	/**
	 * Checks only the marker, not whether the rest is valid ciphertext. A null value throws
	 * IllegalArgumentException, which is how encrypt and trimming decrypt reject null.
	 */
	public static boolean isEncrypted(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Value can not be null");
		}

		return value.endsWith(".e");
	}

}
