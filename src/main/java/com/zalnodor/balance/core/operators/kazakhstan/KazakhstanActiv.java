/*
 * Recognizes numbers with country code "7" whose city code is one of four listed strings, and
 * reports them as supported under provider id 3012 with a fixed label.
 */
package com.zalnodor.balance.core.operators.kazakhstan;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

import java.util.Collection;
import java.util.HashSet;

public final class KazakhstanActiv implements PhoneChecker {
	private static final Collection<String> codes = new HashSet<String>();
	
	static {
		codes.add("701");
		codes.add("702");
		codes.add("775");
        codes.add("778");
	}

	@Override
	public final boolean matches(PhoneNumber phoneNumber) {
		// The Russia checkers share country code "7", so only the city code set separates these
		// numbers; RussiaUnsupported matches them too.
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
		return 3012;
	}

    @Override
    public final String getLabel() {
        return "Activ";
    }
}
