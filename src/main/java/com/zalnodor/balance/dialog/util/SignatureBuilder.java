/*
 * Hashes a string with SHA-1 over its UTF-8 bytes and returns the 20-byte digest as 40 lower-case
 * hex characters.
 */
package com.zalnodor.balance.dialog.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The WebPay form signature (wsb_version 2): the SHA-1 of the joined fields, in lower-case hex.
 */
public final class SignatureBuilder {

    public static String sign(String data) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives an int from 0 to 255, so each byte prints as exactly two digits.
                // For example, 10 prints as "0a" and -1 as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms must support both SHA-1 and UTF-8, so this is not expected at run
            // time.
            throw new IllegalStateException(e);
        }
    }
}
