/*
 * Recognises numbers of provider 1007 in two stages: a quick gate on the country code and
 * city-code prefix, then a range test on a six-digit key. The prefix list is filled once by the
 * static block when the class loads and is shared by every instance. The remaining methods return
 * constants.
 */
package com.zalnodor.balance.core.carrier;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;
import java.util.ArrayList;
import java.util.Collection;

public final class Carrier1007Provider implements PhoneChecker {
    private static final Collection<String> prefixes = new ArrayList<>();
    /**
     * Each row is an inclusive {low, high} pair over the six-digit key, and a number passes only
     * if its key lies inside some row.
     */
    private static final int[][] ranges = {
    };

    static {
        prefixes.add("902");
        prefixes.add("904");
        prefixes.add("908");
        prefixes.add("950");
    }

    @Override
    public final boolean matches(PhoneNumber number) {
        boolean result = false;
        // The country code must equal "7" exactly, so "+7" or "007" fail here before any substring
        // or parse runs.
        if (!number.getCountryCode().equals("7") ||
                !prefixes.contains(number.getCityCode())) {
            return false;
        }
        // city code followed by the first three subscriber digits, checked against the ranges
        int n = Integer.parseInt(number.getCityCode() + number.getSubscriberNumber().substring(0, 3));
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
        return 1007;
    }

    @Override
    public final String getLabel() {
        return "";
    }

}
