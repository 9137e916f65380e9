/*
 * Yields the smallest of the input number and the arguments from index 1 on.
 */
package com.zalnodor.balance.core.repository.xml.function;

public final class MinFunction extends ArithmeticFunction {

	public MinFunction(String[] args) {
		super(args);
	}

	@Override
	protected Double combine(Double d1, Double d2) {
		return Math.min(d1, d2);
	}

}
