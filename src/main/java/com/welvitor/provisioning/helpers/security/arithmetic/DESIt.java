package com.welvitor.provisioning.helpers.security.arithmetic;

import java.security.Key;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The service's DES key: the same on every call and in every run, so a
 * password encrypted once can be decrypted later.
 */
public class DESIt {

	/**
	 * These 8 bytes are what DESKeySpec reads. Changing them leaves every stored encrypted
	 * password undecryptable.
	 */
	private static final byte[] KEY_BYTES = { (byte) 0x4E, (byte) 0x56, (byte) 0x4A,
			(byte) 0x23, (byte) 0x42, (byte) 0x17, (byte) 0x1B, (byte) 0x4A };

	public Key generateSymmetricKey() throws Exception {
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY_BYTES));
	}
}
