/*
 * Encrypts with AES in CBC mode with PKCS5 padding. The input, the IV in args[1] and the key in
 * args[2] are each Base64-decoded, and the ciphertext is encoded as hex or Base64 per args[3].
 */
package com.zalnodor.balance.core.repository.xml.function;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Function which do AES encryption
 */
public final class AesEncryptFunction extends Function {

	public AesEncryptFunction(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		// A non-String input or fewer than four arguments returns a fixed hint string instead of
		// throwing.
		if (value instanceof String && args != null && args.length > 3) {
			byte[] iv = Base64.decode(args[1], Base64.DEFAULT);
			byte[] key = Base64.decode(args[2], Base64.DEFAULT);
			byte[] message = Base64.decode((String) value, Base64.DEFAULT);
			IvParameterSpec ivParam = new IvParameterSpec(iv);
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher ciper = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ciper.init(Cipher.ENCRYPT_MODE, skeySpec, ivParam);
			byte[] result = ciper.doFinal(message);
			return encodeBytes(result, args[3]);
		} else {
			return "param,key,hex|base64";
		}
	}

}
