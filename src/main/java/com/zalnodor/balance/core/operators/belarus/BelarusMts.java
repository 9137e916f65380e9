/*
 * Recognizes numbers with country code "375" whose city code is one of five listed strings, and
 * reports them as supported under provider id 3. Four of the codes have three digits, plus the
 * two-digit "33".
 */
package com.zalnodor.balance.core.operators.belarus;

import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneNumber;

import java.util.Collection;
import java.util.HashSet;

public final class BelarusMts implements PhoneChecker {
	/**
	 * This is a HashSet filled once in the static block, so membership is a hashed exact-string
	 * lookup.
	 */
	private static final Collection<String> codes = new HashSet<String>();
	
	static {
		codes.add("292");
		codes.add("295");
		codes.add("297");
		codes.add("298");
		codes.add("33");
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
		return 3;
	}

	@Override
	public final String getLabel() {
		return "";
	}
}
