/*
 * Accepts provider 2002 numbers when the country code is "380" and the city code is one of "50",
 * "66", "95" or "99". The shared prefix list is filled once when the class loads.
 */
package com.zalnodor.balance.core.provider;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;
import java.util.ArrayList;
import java.util.Collection;

public final class PrefixGroup2002Provider implements PhoneChecker {
    /**
     * Filled only by the static block, and read by contains in matches.
     */
    private static final Collection<String> prefixes = new ArrayList<String>();

    static {
        prefixes.add("50");
        prefixes.add("66");
        prefixes.add("95");
        prefixes.add("99");
    }

    @Override
    public final boolean matches(final PhoneNumber number) {
        // The country code is compared exactly, so "380" must arrive with no plus sign or leading
        // zeros for this to return true.
        return number.getCountryCode().equals("380")
                && prefixes.contains(number.getCityCode());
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
        return 2002;
    }

    @Override
    public final String getLabel() {
        return "";
    }

}
