/*
 * Recognizes numbers with country code "375" and city code exactly "17", and reports them as
 * supported under provider id 10.
 */
package com.zalnodor.balance.core.operators.belarus;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

public final class BelarusRegion17 implements PhoneChecker {
	
	@Override
	public final boolean matches(PhoneNumber phoneNumber) {
		// Both checks are exact string comparisons, so "017" or "375 " would not match.
		return phoneNumber.getCountryCode().equals("375") && phoneNumber.getCityCode().equals("17");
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
		return 10;
	}

	@Override
	public final String getLabel() {
		return "";
	}
}
