package com.fenletor.gomenu.core;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) with a key made of the first 16 bytes of SHA-256 of the given
 * key text. The Base64 text (no line breaks) carries the random 16-byte IV followed by the
 * cipher text.
 */
public class Crypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec keySpec;

	public Crypto(String key) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			keySpec = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException("AES key setup failed", e);
		}
	}

	public String encryptAsBase64(byte[] data) throws IOException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IOException("encrypt failed", e);
		}
	}

	/**
	 * base64 is the ASCII of a text made by encryptAsBase64. Text that is not valid Base64, is
	 * too short or fails to decrypt throws IOException.
	 */
	public String decryptFromBase64(byte[] base64) throws IOException {
		try {
			byte[] in = Base64.decode(base64, Base64.DEFAULT);
			if (in.length <= IV_LENGTH) {
				throw new IOException("cipher text too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new IOException("decrypt failed", e);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad Base64", e);
		}
	}
}
