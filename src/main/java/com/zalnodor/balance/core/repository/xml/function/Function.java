package com.zalnodor.balance.core.repository.xml.function;

import android.util.Base64;

import com.zalnodor.balance.core.exception.ParseException;

/**
 * Function primitive that is used for wrapping various built-in algorithms
 */
public abstract class Function {

	/**
	 * By convention args[0] is the function name; real parameters start at index 1.
	 */
	String[] args;

	/**
	 * Constructor
	 * @param args array of arguments passed to function
	 */
	public Function(String[] args) {
		this.args = args;
	}

	/**
	 * Method that do any calculation based on arguments
	 * @param value first argument of the function which is input value
	 * @return calculation result
	 * @throws Exception
	 */
	public abstract Object calculate(Object value) throws Exception;

	public final Object apply(Object value) {
		Object result = null;
		try {
			// Errors are swallowed: callers get null and cannot tell a failure from a null result.
			result = calculate(value);
		} catch (Exception ex) {
			// failures yield a null result
		}
		return result;
	}

	/**
	 * Method, that retrieve number from string
	 * @param s a string containing number
	 * @return a double number
	 */
	static double parseNumber(String s) {
		// Spaces are removed and a decimal comma becomes a dot: "1 234,5" gives 1234.5.
		return Double.parseDouble(s.replace(" ", "").replace(',', '.'));
	}

	/**
	 * Method, that encode input bytes into specified encoding type
	 * @param bytes input bytes
	 * @param type encoding type
	 * @return encoded string
	 * @throws Exception in case of unsupported encoding
	 */
	static String encodeBytes(byte[] bytes, String type) throws Exception {
		String hash;
		if ("base64".equalsIgnoreCase(type)) {
			hash = Base64.encodeToString(bytes, Base64.NO_WRAP);
		} else if ("hex".equalsIgnoreCase(type)) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 and dropping the first digit pads each byte to two hex digits: 0x0A
				// gives "10a", then "0a".
				sb.append(Integer.toString((bytes[i]&0xff) + 0x100, 16).substring(1));
			}
			hash = sb.toString();
		} else {
			throw new ParseException("Wrong function output param!");
		}
		return hash;
	}

}
