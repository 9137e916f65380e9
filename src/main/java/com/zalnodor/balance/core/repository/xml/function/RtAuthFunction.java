/*
 * Maps each character of a String input to an argument-table entry, joined with semicolons, and
 * returns the StringBuilder itself. It needs more than 100 arguments.
 */
package com.zalnodor.balance.core.repository.xml.function;

/**
 * Function which replaces every input character by an entry of the argument table (RT2Auth)
 */
public final class RtAuthFunction extends Function {

	public RtAuthFunction(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		if (value instanceof String && args != null && args.length > 100) {
			StringBuilder auth = new StringBuilder();
			String input = (String) value;
			int s, l;
			for (l = 0; l < input.length(); ++l) {
				s = input.charAt(l);
				s = s > 255 ? (s - 848) : s;
				s = s == 7622 ? 185 : s;
				// Adding one skips args[0]: code 65 reads args[66], and code 1040 becomes 192,
				// reading args[193].
				s = s + 1;
				if (auth.length() > 0) {
					auth.append(";");
				}
				auth.append(args[s]);
			}
			return auth;
		} else {
			return "RT2AuthBf: wrong input data";
		}
	}

}
