/*
 * Recognizes numbers with country code "7" whose city code is one of four listed strings, and
 * reports them as supported under provider id 3003, the same id KazakhstanMobileA returns.
 */
package com.zalnodor.balance.core.operators.kazakhstan;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public final class KazakhstanMobileB implements PhoneChecker {
    private static final Collection<String> codes = new ArrayList<String>();

    static {
        codes.add("707");
        codes.add("747");
        // "777" and "099" are also in KazakhstanMobileA's set, so numbers with those codes match
        // both checkers.
        codes.add("777");
        codes.add("099");
    }

    @Override
    public final boolean matches(PhoneNumber phoneNumber) {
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
        return 3003;
    }

    @Override
    public final String getLabel() {
        return "";
    }
}
