/*
 * Splits a dialed string into country, city and subscriber parts and formats it back. parse keeps
 * only digits and recognizes 375, 7, or another 37x or 38x country prefix. The subscriber part is
 * the last seven digits, or six after Belarus code 29. getCityPrefix and getLocalNumber move the
 * third digit of a three-digit city code into the local number.
 */
package com.zalnodor.balance.core.operators;

import android.text.TextUtils;

import com.zalnodor.balance.core.util.NumberParser;

/**
 * Phone number split into country code, city code and subscriber number.
 */
public final class PhoneNumber {
	private String countryCode;
	private String cityCode;
	private String subscriberNumber;

    private PhoneNumber() {
	}

	/**
	 * Returns null for empty input, fewer than nine digits, an unknown country prefix, or no
	 * digits left for a city code.
	 */
	public static PhoneNumber parse(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		String phoneNumber = NumberParser.stripNonNumeric(phone);

		if (phoneNumber.length() < 9) {
			return null;
		}

        PhoneNumber result = new PhoneNumber();
		int skipLen = 3;
		int numberLen = 7;
		if (phoneNumber.startsWith("375")) {
			result.countryCode = "375"; //$NON-NLS-1$
            String code = phoneNumber.substring(3, 5);
            if  (code.equals("29")) {
                numberLen = 6;
            }
		} else if (phoneNumber.startsWith("7")) {
			skipLen = 1;
			result.countryCode = "7"; //$NON-NLS-1$
		} else if (phoneNumber.startsWith("37") || phoneNumber.startsWith("38")) {
			skipLen = 3;
			result.countryCode = phoneNumber.substring(0, 3);
		} else {
			return null;
		}

		// Example: 375291234567 has 12 digits and numberLen 6, so the separator is 6, the city is
		// 291 and the subscriber is 234567; toString gives +375 29 1234567.
		int separatorIndex = phoneNumber.length() - numberLen;
		if (separatorIndex <= skipLen) {
			return null;
		}
		result.cityCode = phoneNumber.substring(skipLen, separatorIndex);
		result.subscriberNumber = phoneNumber.substring(separatorIndex);
		return result;
	}

	public final String getCountryCode() {
		return countryCode;
	}

	public final String getCityCode() {
		return cityCode;
	}

	public final String getSubscriberNumber() {
		return subscriberNumber;
	}

	public final String getCityPrefix() {
		if (cityCode.length() == 3) {
			return cityCode.substring(0, 2);
		}
		return cityCode;
	}

	public final String getLocalNumber() {
		if (cityCode.length() == 3) {
			return cityCode.substring(2) + subscriberNumber;
		}
		return subscriberNumber;
	}

	@Override
	public final String toString() {
		if ("375".equals(countryCode)) { //$NON-NLS-1$
			return "+" + countryCode + " " + getCityPrefix() + " " + getLocalNumber();
		} else {
			return "+" + countryCode + " " + cityCode + " " + subscriberNumber;
		}
	}

}
