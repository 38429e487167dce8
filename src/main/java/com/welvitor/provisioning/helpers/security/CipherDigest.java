/*
 * Encrypts bytes with a cipher chosen by name and carries the result as upper-case ASCII hex, and
 * decrypts such hex back to the clear bytes. instance maps the name to a transformation. encrypt
 * and decrypt each build a fresh Cipher from it, so no cipher state is kept between calls.
 */
package com.welvitor.provisioning.helpers.security;

import java.security.Key;

import javax.crypto.Cipher;

/**
 * Symmetric cipher by name ("desDigest" is DES). The encrypted bytes are
 * carried as upper-case hex text, so they can stand in connection strings.
 */
public class CipherDigest {

	private String transformation;

	private CipherDigest(String transformation) {
		this.transformation = transformation;
	}

	public static CipherDigest instance(String name) {
		if ("desDigest".equals(name)) {
			return new CipherDigest("DES/ECB/PKCS5Padding");
		}
		throw new IllegalArgumentException("unknown digest: " + name);
	}

	public byte[] encrypt(byte[] clearText, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] data = cipher.doFinal(clearText);
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Each byte becomes two hex digits, high nibble first, so byte 0xA7 gives "A" then
			// "7". The 0x0F masks drop the sign bits, so a negative byte still yields exactly two
			// digits.
			hex.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0F, 16)));
			hex.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0F, 16)));
		}
		return hex.toString().getBytes("US-ASCII");
	}

	public byte[] decrypt(byte[] hexText, Key key) throws Exception {
		if (hexText.length % 2 != 0) {
			throw new IllegalArgumentException("not an encrypted text");
		}
		byte[] data = new byte[hexText.length / 2];
		for (int i = 0; i < data.length; i++) {
			// Character.digit returns -1 for a non-hex character, and the check below rejects it.
			// Lower-case hex digits are accepted as well.
			int hi = Character.digit((char) hexText[2 * i], 16);
			int lo = Character.digit((char) hexText[2 * i + 1], 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not an encrypted text");
			}
			data[i] = (byte) ((hi << 4) | lo);
		}
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
