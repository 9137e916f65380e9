/*
 * Hashes the input's default-charset bytes with the MessageDigest algorithm named in args[1] and
 * encodes the digest per args[2]; otherwise it returns a hint string.
 */
package com.zalnodor.balance.core.repository.xml.function;

import java.security.MessageDigest;

public final class DigestFunction extends Function {

	public DigestFunction(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		if (value instanceof String && args != null && args.length >= 3) {
			String m = (String) value;
			MessageDigest dig = MessageDigest.getInstance(args[1]);
			dig.update(m.getBytes());
			return encodeBytes(dig.digest(), args[2]);
		} else {
			return "[encrypt,algorithm,hex|base64]";
		}
	}

}
