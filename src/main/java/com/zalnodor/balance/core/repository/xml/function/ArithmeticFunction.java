package com.zalnodor.balance.core.repository.xml.function;

/**
 * Common function class for numeric calculations
 */
public abstract class ArithmeticFunction extends Function {

	ArithmeticFunction(String[] args) {
		super(args);
	}

	@Override
	public final Object calculate(Object value) throws Exception {
		// Without at least one operand after the name, the input is returned unchanged.
		if (args != null && args.length > 1) {
			Double result = null;
			if (value instanceof String) {
				result = parseNumber((String) value);
			} else if (value instanceof Double) {
				result = (Double) value;
			}
			// Operands fold left to right: input 10 with args [x,2,3] under subtract gives
			// (10-2)-3 = 5.
			for (int i = 1; i < args.length; i++) {
				// A null result (an input that is neither String nor Double) makes unboxing throw,
				// so apply returns null.
				Double d1 = result;
				Double d2 = parseNumber(args[i]);
				result = combine(d1, d2);
			}
			return result;
		} else {
			return value;
		}
	}

	/**
	 * Some calculation method, which takes two numerical objects
	 * @param d1 first numerical object
	 * @param d2 second numerical object
	 * @return result of calculation of some kind of those objects
	 */
	protected abstract Double combine(Double d1, Double d2);

}
