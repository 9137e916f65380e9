package com.zalnodor.balance.core.repository.xml.function;

/**
 * Function which get length of the input value string
 */
public final class LengthFunction extends Function {

	public LengthFunction(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		if (value instanceof String) {
			return String.valueOf(((String) value).length());
		} else {
			// Any non-String input, including null, counts as length "0".
			return "0";
		}
	}

}
