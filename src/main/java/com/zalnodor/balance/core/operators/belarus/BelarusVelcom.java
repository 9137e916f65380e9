/*
 * Recognizes numbers with country code "375" whose city code is one of five listed strings, and
 * reports them as supported under provider id 4 with a fixed label. Four of the codes have three
 * digits, plus the two-digit "44".
 */
package com.zalnodor.balance.core.operators.belarus;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

import java.util.Collection;
import java.util.HashSet;

public final class BelarusVelcom implements PhoneChecker {
	/**
	 * Hashed exact-string lookup; duplicate entries would collapse into one.
	 */
	private static final Collection<String> codes = new HashSet<String>();

    static {
		codes.add("291");
		codes.add("293");
		codes.add("296");
		codes.add("299");
		codes.add("44");
	}
	
	@Override
	public final boolean matches(PhoneNumber phoneNumber) {
		return phoneNumber.getCountryCode().equals("375") && codes.contains(phoneNumber.getCityCode());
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
		return 4;
	}


    @Override
	public final String getLabel() {
		return "Velcom";
	}
}
