/*
 * Converts bytes, ints and longs to uppercase hex strings and back, one byte (two digits) at a
 * time, and hashes text to a lowercase MD5 hex string.
 */
package com.zalnodor.balance.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>Common utility methods to encode/decode to/from hex format strings.</p>
 *
 */
public final class HexCodec {

	/**
	 * Splits the byte into its high and low nibble and looks each up by position in HEX_DIGITS,
	 * e.g. 0xAB gives "A" then "B".
	 */
	public static String toHex(byte b) {
	    return "" + HEX_DIGITS.charAt((b & 0xF0) >> 4)
	              + HEX_DIGITS.charAt((b & 0x0F));
	}

	public static String intToHex(int value, int digitsCount) {
		StringBuilder result = new StringBuilder();
		int shiftValue = 0;
		// Bytes are taken from the lowest up and each is inserted at the front, so 300 (0x12C)
		// builds "2C", "012C", "00012C", then "0000012C".
		for(int bytes=0; bytes < INT_BYTES_COUNT; bytes++) {
			byte B = Integer.valueOf( (value >> shiftValue) & 0xFF).byteValue();
            result.insert(0, toHex(B));
			shiftValue += 8;
		}
		return result.toString();
	}

	public static String longToHex(long value, int digitsCount) {
		StringBuilder result = new StringBuilder();
		int shiftValue = 0;
		// Emits LONG_BYTES_COUNT bytes, so the result has twice that many digits and only those
		// low-order bytes of value appear.
		for(int bytes=0; bytes < LONG_BYTES_COUNT; bytes++) {
			byte B = Long.valueOf( (value >> shiftValue) & 0xFF).byteValue();
            result.insert(0, toHex(B));
			shiftValue += 8;
		}
		return result.toString();
	}

	private static long hexPairToByte(CharSequence buffer) {
		return (HEX_DIGITS.indexOf(buffer.charAt(0)) << 4)
		     +  HEX_DIGITS.indexOf(buffer.charAt(1));
	}

	public static long hexToLong(String hexNumber) {
		int shiftValue = 0;
		long result = 0;
		// Reads two-digit pairs from the right end and shifts each one byte further left, e.g.
		// "01FF" gives 0xFF, then 0x01 << 8, so 511.
		for(int i = hexNumber.length()-2; i >= 0; i = i - 2) {
			result |= (hexPairToByte(hexNumber.substring(i, i+2)) << shiftValue);
			shiftValue += 8;
		}
		return result;
	}

    public static String md5Hex(String source) {

        try {
            String hashString = "MD5";

            MessageDigest m = MessageDigest.getInstance(hashString);
            m.update(source.getBytes());

            byte[] digest = m.digest();
            StringBuffer result = new StringBuffer();
            for (int i=0; i<digest.length; i++) {
                // toHexString drops leading zeros, so a byte such as 0x0A comes back as "a" and is
                // padded here to "0a".
                String hashedString = Integer.toHexString(digest[i] & 0xFF);
                while (hashedString.length() < 2) {
                    hashedString = "0" + hashedString;
                }
                result.append(hashedString);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }


    public static final String HEX_DIGITS = "0123456789ABCDEF";

    public static final int INT_BYTES_COUNT = 4;

    public static final int LONG_BYTES_COUNT = 4;

}
