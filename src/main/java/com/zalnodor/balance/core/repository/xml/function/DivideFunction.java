/*
 * Divides the input by each argument from index 1 on: 100, 4, 5 gives 5.
 */
package com.zalnodor.balance.core.repository.xml.function;

public final class DivideFunction extends ArithmeticFunction {

	public DivideFunction(String[] args) {
		super(args);
	}

	@Override
	protected Double combine(Double d1, Double d2) {
		return d1 / d2;
	}

}
