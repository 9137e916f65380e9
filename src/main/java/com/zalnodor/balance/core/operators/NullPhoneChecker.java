/*
 * Fallback checker that accepts every phone number while reporting itself unsupported, with label
 * "?", provider id -1 and an unimplemented-phone warning.
 */
package com.zalnodor.balance.core.operators;

import com.zalnodor.balance.R;

public final class NullPhoneChecker implements PhoneChecker {
	@Override
	public final boolean isSupported() {
		return false;
	}

	@Override
	public final String getLabel() {
		return "?";
	}

    @Override
    public final int getProviderId() {
        // No provider.
        return -1;
    }

	@Override
	public final boolean matches(PhoneNumber phone) {
		return true;
	}

	@Override
	public final int getWarningResId() {
		return R.string.warning_unimplemented_phone;
	}
}
