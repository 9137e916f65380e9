/*
 * Subtracts each argument from index 1 on from the input: 10, 3, 2 gives 5.
 */
package com.zalnodor.balance.core.repository.xml.function;

public final class SubtractFunction extends ArithmeticFunction {

	public SubtractFunction(String[] args) {
		super(args);
	}

	@Override
	protected Double combine(Double d1, Double d2) {
		return d1 - d2;
	}

}
