/*
 * Recognizes country-code-7 numbers whose city code is one of twelve fixed three-digit strings,
 * and reports them as supported under provider id 1002.
 */
package com.zalnodor.balance.core.carrier;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;


public final class RussiaMobile1002 implements PhoneChecker {
    /**
     * Filled once by the static block and only read afterwards; lookup in an ArrayList is a linear
     * scan using equals.
     */
    private static final Collection<String> codes = new ArrayList<String>();

    static {
        codes.add("903");
        codes.add("905");
        codes.add("906");
        codes.add("909");
        codes.add("960");
        codes.add("961");
        codes.add("962");
        codes.add("963");
        codes.add("964");
        codes.add("965");
        codes.add("967");
        codes.add("968");
    }

    @Override
    public final boolean matches(PhoneNumber phoneNumber) {
        // Matching is exact string equality, so "0903" or "903 " does not match "903", unlike the
        // parsed numeric ranges in other checkers.
        return phoneNumber.getCountryCode().equals("7") && codes.contains(phoneNumber.getCityCode());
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
        return 1002;
    }

    @Override
    public final String getLabel() {
        return "";
    }
}
