/*
 * Recognizes numbers with country code "375" and city code exactly "294", and reports them as
 * supported under provider id 7 with a fixed label.
 */
package com.zalnodor.balance.core.operators.belarus;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

public final class BelarusDiallog implements PhoneChecker {

	@Override
    public final boolean matches(PhoneNumber phoneNumber) {
		// With the literal on the left, a null city code gives false rather than an exception.
		return phoneNumber.getCountryCode().equals("375") && "294".equals(phoneNumber.getCityCode());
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
		return 7;
	}

	@Override
	public final String getLabel() {
		return "diallog";
	}
}
