/*
 * Matches every country-code-7 number regardless of city code, and reports it as unsupported with
 * the unimplemented-phone warning resource and provider id -1.
 */
package com.zalnodor.balance.core.carrier;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

public final class RussiaUnsupported implements PhoneChecker {
    @Override
    public final boolean matches(PhoneNumber phoneNumber) {
        // This also covers numbers the Kazakhstan checkers accept, since they use the same country
        // code.
        return phoneNumber.getCountryCode().equals("7");
    }

    @Override
    public final boolean isSupported() {
        return false;
    }

    @Override
    public final int getWarningResId() {
        return R.string.warning_unimplemented_phone;
    }

    @Override
    public final int getProviderId() {
        return -1;
    }

    @Override
    public final String getLabel() {
        return "";
    }
}
