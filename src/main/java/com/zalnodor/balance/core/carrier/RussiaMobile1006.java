/*
 * Recognizes country-code-7 numbers whose city code is one of seven listed strings. It then
 * narrows them by the six-digit prefix (city code plus the first three subscriber digits) against
 * the inclusive ranges. Matches report provider id 1006 and a fixed display label.
 */
package com.zalnodor.balance.core.carrier;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public final class RussiaMobile1006 implements PhoneChecker {
    private static final Collection<String> codes = new ArrayList<String>();
    /**
     * Holds {low, high} pairs compared inclusively with that prefix.
     */
    private static final int[][] ranges = {};

    static {
        codes.add("902");
        codes.add("904");
        codes.add("908");
        codes.add("950");
        codes.add("951");
        codes.add("952");
        codes.add("953");
    }

    @Override
    public final boolean matches(PhoneNumber phoneNumber) {
        if (!phoneNumber.getCountryCode().equals("7") || !codes.contains(phoneNumber.getCityCode())) {
            return false;
        }

        // "951" with subscriber "7001234" yields 951700; a subscriber number under three
        // characters makes substring throw.
        int numberFirstSixDigits = Integer.parseInt(
                phoneNumber.getCityCode() + phoneNumber.getSubscriberNumber().substring(0, 3));
        boolean match = false;
        for (int[] range : ranges) {
            if (range[0] <= numberFirstSixDigits && numberFirstSixDigits <= range[1]) {
                match = true;
                break;
            }
        }
        return match;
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
        return 1006;
    }


    @Override
    public final String getLabel() {
        // The label is a fixed literal, independent of the matched number.
        return "Ростелеком (регионы)";
    }
}
