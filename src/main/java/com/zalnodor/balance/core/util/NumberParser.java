package com.zalnodor.balance.core.util;

import com.zalnodor.balance.core.exception.ParseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Class contains static methods to extract numbers from text.</p>
 *
 */
public final class NumberParser {

	/**
	 * <p>Extracts an integer from the first match in the argument character sequence.</p>
	 *
	 * @param numberString character sequence that contains textual definition
	 * of the number
	 * @return integer value of the number
	 * @throws ParseException on format error
	 */
	public static int parseInt(CharSequence numberString) throws ParseException {
		return (int) parseLongMatch(numberString, 0, true);
	}

	private static long parseLongMatch(CharSequence numberString, long defaultValue, boolean majorDigits) throws ParseException {
		final Matcher m = Pattern.
			compile("-?\\d+").
			matcher(numberString);

		try {
			if(m.find()) {
				return Long.parseLong(m.group(0));
			} else {
				throw new ParseException();
			}
		} catch(NumberFormatException any) {
			throw new ParseException(any);
		}
	}

	/**
	 * <p>Extracts a double number from the first match in the argument character sequence.</p>
	 *
	 * @param numberString character sequence that contains textual definition
	 * of the number
	 * @return double value of the number
	 * @throws ParseException on format error
	 */
	public static double parseDouble(CharSequence numberString) throws ParseException {
		return parseDoubleMatch(numberString, 0, true);
	}

	private static double parseDoubleMatch(CharSequence numberString, double defaultValue, boolean majorDigits) throws ParseException {
		final Matcher m = Pattern.
			compile("-?\\d+(?:[.,]\\d+)?").
			matcher(numberString);

		try {
			if(m.find()) {
				return Double.parseDouble(m.group(0).replaceAll(",", "."));
			} else {
				throw new ParseException();
			}
		} catch(NumberFormatException any) {
			throw new ParseException(any);
		}
	}

	public static int parseSignedInt(String parameter) {
		boolean isNegative = parameter.contains("-");
		return Integer.parseInt(stripNonNumeric(parameter)) * (isNegative ? -1 : 1);
	}

	public static String stripNonNumeric(String parameter) {
		return parameter.replaceAll("\\D", "");
	}

	public static String stripNonDigits(CharSequence numberString) {
		return removeMatches(numberString, "[^\\d.,]");
	}

	public static String stripNonDecimal(CharSequence numberString) {
		return removeMatches(numberString, "[^\\d.-]");
	}

	private static String removeMatches(CharSequence original, String regex) {
		StringBuffer strippedNumberBuffer = new StringBuffer();
		Matcher m = Pattern.compile(regex).matcher(original);
		while (m.find()) {
			m.appendReplacement(strippedNumberBuffer, "");
		}
		m.appendTail(strippedNumberBuffer);
		return strippedNumberBuffer.toString();
	}

}
