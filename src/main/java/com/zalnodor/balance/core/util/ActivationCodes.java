/*
 * Provides a reversible XOR-and-hex encoding for strings, builds a device identifier string, and
 * checks activation keys against the device's ANDROID_ID. The key check splits the ANDROID_ID into
 * four hex segments and compares XOR combinations of them with fixed four-character windows of the
 * key. One window holds an expiry value, which NumberPadding.toExpiryMillis converts;
 * getExpiryDate formats that same window as dd.MM.yyyy.
 */
package com.zalnodor.balance.core.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalnodor.balance.util.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activation keys
 */
public final class ActivationCodes {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * XORs each byte of the default-charset encoding with 0x4E and appends it as hex through
     * HexCodec.toHex; decode reverses this and expects two hex digits per byte. A null input
     * throws when getBytes is called.
     */
    public static String encode(final String originalString) {
        final StringBuilder sb = new StringBuilder();
        final byte[] bytes = originalString.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            byte b = (byte) (bytes[i] ^ 0x4E);
            sb.append(HexCodec.toHex(b));
        }
        return sb.toString();
    }

    /**
     * Null returns an empty string. Each pair of characters is looked up in HexCodec.HEX_DIGITS as
     * the high and low nibble and XORed back with 0x4E, so an 8-character input fills a 4-byte
     * array. An odd length makes the last substring run past the end and throw.
     */
    public static String decode(final String encodedString) {
        if (encodedString == null) {
            return "";
        }

        final byte[] bytes = new byte[encodedString.length() / 2];

        for(int i = 0, j = 0; i < encodedString.length(); i += 2, ++j){
            String hexDigits = encodedString.substring(i, i + 2);
            byte b = (byte) ((HexCodec.HEX_DIGITS.indexOf(hexDigits.charAt(0)) << 4)
                            + HexCodec.HEX_DIGITS.indexOf(hexDigits.charAt(1)));
            b = (byte) (b ^ 0x4E);
            bytes[j] = b;
        }
        return new String(bytes);
    }

    @SuppressLint ("MissingPermission")
    public static String buildDeviceId(final Context context) {
        final StringBuilder s = new StringBuilder();

        final String version = "02";
        s.append(version);

        try {
            s.append(HexCodec.longToHex(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode, 2));
        } catch (PackageManager.NameNotFoundException e) {
            // No OP.
        }

        // Whole days since the Unix epoch plus 25569; for example, 86,400,000 ms is day 1, giving
        // 25570 before hex conversion.
        s.append(HexCodec.longToHex((System.currentTimeMillis() / (1000 * 60 * 60 * 24)) + 25569, 4));

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            androidId = androidId.toUpperCase();

            // A 15-character id is padded with a leading 0 to 16 characters, the length the
            // segment split in checkActivationKey assumes.
            if (androidId.length() == 15) {
                androidId = "0" + androidId;
            }
        } else {
            androidId = "ERROR";
        }
        s.append(androidId);

        final String imei;
        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            s.append(imei);
        } else {
            if(context instanceof Activity) {
                PermissionUtils.requestPermissions((Activity) context, 0, Manifest.permission.READ_PHONE_STATE);
            }
        }

        return s.toString();
    }

    /**
     * {android_id.substring(0,4)} xor {android_id.substring(4,8)}                    -> activation_key.substring(2,6)
     * <p/>
     * {android_id.substring(8,12)} xor {android_id.substring(12)}                    -> activation_key.substring(6,10)
     * <p/>
     * {android_id.substring(0,4}   xor {android_id.substring(8,12)}                  -> activation_key.substring(10,14)
     * <p/>
     * {android_id.substring(4,8)}  xor {android_id.substring(12,16)}                 -> activation_key.substring(14,18)
     * <p/>
     * {android_id.substring(0,4)}  xor {android_id.substring(12,16) xor activation_key.substring(18,22)} -> activation_key.substring(22,26)
     *
     *
     * @param context
     * @param activationKey A key to validate
     *
     * @return 0 - invalid key, 1 - valid key, 2 - expired key, 3 - expiry date too far in the future.
     */
    public static int checkActivationKey(final Context context, String activationKey) {
        activationKey = activationKey.replaceAll("", "").toUpperCase();

        // The windows read reach index 26, so shorter keys are rejected before any substring is
        // taken.
        if (activationKey.length() < 26) {
            return 0;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId != null) {
            androidId = androidId.toUpperCase();
            if (androidId.length() == 15) {
                androidId = "0" + androidId;
            }
            // devices from this list are always treated as activated
            final boolean isAdministrator;
            if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                final String imei = tm.getDeviceId();
                isAdministrator = imei != null && (imei.equals("") || imei.equals("") || imei.equals("")
                        || imei.equals("") || imei.equals("")
                        || imei.equals("") || imei.equals("") || imei.equals(""));
            } else {
                isAdministrator = false;
            }

            if (isAdministrator) {
                return 1;
            }

            // Four segments of four hex characters each; the last one takes the rest of the
            // string.
            final long seg1 = HexCodec.hexToLong(androidId.substring(0, 4));
            final long seg2 = HexCodec.hexToLong(androidId.substring(4, 8));
            final long seg3 = HexCodec.hexToLong(androidId.substring(8, 12));
            final long seg4 = HexCodec.hexToLong(androidId.substring(12));

            // Each check returns 0 at the first mismatch; the first two characters of the key are
            // never compared.
            long part1 = HexCodec.hexToLong(activationKey.substring(2, 6));
            if (part1 != (seg1 ^ seg2)) {
                return 0;
            }
            long part2 = HexCodec.hexToLong(activationKey.substring(6, 10));
            if (part2 != (seg3 ^ seg4)) {
                return 0;
            }
            long part3 = HexCodec.hexToLong(activationKey.substring(10, 14));
            if (part3 != (seg3 ^ seg1)) {
                return 0;
            }
            long part4 = HexCodec.hexToLong(activationKey.substring(14, 18));
            if (part4 != (seg2 ^ seg4)) {
                return 0;
            }
            long part5 = HexCodec.hexToLong(activationKey.substring(18, 22));
            long part6 = HexCodec.hexToLong(activationKey.substring(22, 26));
            // part5 holds the expiry and is bound to the device by this XOR, so changing the
            // expiry also changes the required part6.
            if (part6 != (seg1 ^ part5 ^ seg4)) {
                return 0;
            }

            long end = NumberPadding.toExpiryMillis(part5);
            // Keys whose expiry lies more than 158112000000 ms ahead return 3; this test runs
            // before the expired test.
            if (end - System.currentTimeMillis() > 158112000000L) {
                return 3;
            }

            return (end < System.currentTimeMillis()) ? 2 : 1;
        }
        // Without an ANDROID_ID, every key returns 0.
        return 0;
    }

    /**
     * Does no length or device check, so a key shorter than 22 characters throws from substring.
     */
    public static String getExpiryDate(String activationKey) {
        activationKey = activationKey.replaceAll("", "").toUpperCase();
        long part5 = HexCodec.hexToLong(activationKey.substring(18, 22));
        long end = NumberPadding.toExpiryMillis(part5);

        return DATE_FORMAT.format(new Date(end));
    }
}
