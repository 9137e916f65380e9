/*
 * Recognizes country-code-7 numbers whose numeric city code lies in 910–919 or 980–989, and
 * reports them as supported under provider id 1001.
 */
package com.zalnodor.balance.core.carrier;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

public final class RussiaMobile1001 implements PhoneChecker {

    @Override
    public final boolean matches(PhoneNumber phoneNumber) {
        // Parsing runs before the country check, so any non-numeric city code throws
        // NumberFormatException; "0915" parses to 915 and matches.
        int cityCode = Integer.parseInt(phoneNumber.getCityCode());
        return phoneNumber.getCountryCode().equals("7")
                && ((910 <= cityCode && cityCode <= 919)
                    || (980 <= cityCode && cityCode <= 989));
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
        return 1001;
    }

    @Override
    public final String getLabel() {
        return "";
    }
}
