/*
 * Computes HMAC-MD5 of the input's default-charset bytes, keyed by args[1], and encodes it as hex
 * or Base64 per args[2]. With fewer arguments, it returns a hint string.
 */
package com.zalnodor.balance.core.repository.xml.function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMd5Function extends Function {

	public HmacMd5Function(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		if (value instanceof String && args != null && args.length > 2) {
			String m = (String) value;
			Mac mac = Mac.getInstance("HmacMD5");
			SecretKeySpec sk = new SecretKeySpec(args[1].getBytes(), mac.getAlgorithm());
			mac.init(sk);
			byte[] digest = mac.doFinal(m.getBytes());
			return encodeBytes(digest, args[2]);
		} else {
			return "[hex or base64]";
		}
	}

}
