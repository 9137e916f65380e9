/*
 * Accepts PeopleNet numbers, meaning country code "380" with city code "92", taken from a
 * one-entry prefix list that the static block fills when the class loads.
 */
package com.zalnodor.balance.core.provider;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;
import java.util.ArrayList;
import java.util.Collection;

public final class PeopleNetProvider implements PhoneChecker {
    private static final Collection<String> prefixes = new ArrayList<String>();

    static {
        prefixes.add("92");
    }

    @Override
    public final boolean matches(final PhoneNumber number) {
        // The subscriber number is never inspected, so any length or content under "92" matches.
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
        return 2007;
    }

    @Override
    public final String getLabel() {
        return "PeopleNet";
    }

}
