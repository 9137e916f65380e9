/*
 * Recognizes numbers with country code "7" whose city code is one of four listed strings, and
 * reports them as supported under provider id 3003.
 */
package com.zalnodor.balance.core.operators.kazakhstan;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

import java.util.Collection;
import java.util.HashSet;

public final class KazakhstanMobileA implements PhoneChecker {
	private static final Collection<String> codes = new HashSet<String>();
	
	static {
		codes.add("705");
		codes.add("771");
		codes.add("777");
        // Stored as the string "099" with its leading zero and matched by exact string equality,
        // so "99" would not match.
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
