/*
 * Contract for an operator check: matching a number, plus display details.
 */
package com.zalnodor.balance.core.operators;

public interface PhoneChecker {
	boolean matches(PhoneNumber phone);

	boolean isSupported();

	String getLabel();

    int getProviderId();

	int getWarningResId();
}
