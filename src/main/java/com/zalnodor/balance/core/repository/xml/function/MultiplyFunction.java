/*
 * Multiplies the input number by each argument from index 1 on, in order.
 */
package com.zalnodor.balance.core.repository.xml.function;

public final class MultiplyFunction extends ArithmeticFunction {

	public MultiplyFunction(String[] args) {
		super(args);
	}

	@Override
	protected Double combine(Double d1, Double d2) {
		return d1 * d2;
	}

}
