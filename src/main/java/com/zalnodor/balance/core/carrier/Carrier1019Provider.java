/*
 * Identifies provider 1019 numbers under country code "7" with city code "902" or "951", narrowing
 * each to a six-digit key of city code plus the first three subscriber digits and accepting it
 * only inside one of three inclusive ranges. The prefix list is built once in the static block and
 * shared.
 */
package com.zalnodor.balance.core.carrier;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;
import java.util.ArrayList;
import java.util.Collection;

public final class Carrier1019Provider implements PhoneChecker {
    private final static Collection<String> prefixes = new ArrayList<String>();

    /**
     * Example: city "902" with subscriber "2251234" gives key 902225, inside the first row, so it
     * matches; subscriber "3351234" gives 902335, just above 902334, so it does not.
     */
    private static final int[][] ranges = {
            {902220, 902229}, {902330, 902334}, {951280, 951289}
    };

    static {
        prefixes.add("902");
        prefixes.add("951");
    }

    @Override
    public final boolean matches(PhoneNumber number) {
        boolean result = false;
        if (!number.getCountryCode().equals("7") ||
                !prefixes.contains(number.getCityCode())) {
            return false;
        }
        // city code followed by the first three subscriber digits, checked against the ranges
        int n = Integer.parseInt(number.getCityCode() + number.getSubscriberNumber().substring(0, 3));
        // result stays false unless some row contains the key, so a key between rows, such as
        // 902300, returns false.
        for (int[] range : ranges) {
            if (range[0] <= n && n <= range[1]) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final int getWarningResId() {
        return -1;
    }

    @Override
    public final int getProviderId() {
        return 1019;
    }

    @Override
    public final String getLabel() {
        return "";
    }

}
