/*
 * Recognises provider 2003 as country code "380" with city code exactly "68", using a single
 * literal instead of a prefix list.
 */
package com.zalnodor.balance.core.provider;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

public final class Prefix68Provider implements PhoneChecker {

    @Override
    public final boolean matches(final PhoneNumber number) {
        // Putting the literal first means a null city code makes equals return false rather than
        // throw.
        return number.getCountryCode().equals("380")
                && "68".equals(number.getCityCode());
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
        return 2003;
    }

    @Override
    public final String getLabel() {
        return "";
    }

}
