/*
 * Yields the largest of the input number and the arguments from index 1 on.
 */
package com.zalnodor.balance.core.repository.xml.function;

public final class MaxFunction extends ArithmeticFunction {

	public MaxFunction(String[] args) {
		super(args);
	}

	@Override
	protected Double combine(Double d1, Double d2) {
		return Math.max(d1, d2);
	}

}
