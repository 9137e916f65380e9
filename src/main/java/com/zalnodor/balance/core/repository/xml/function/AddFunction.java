/*
 * Adds each argument from index 1 on to the input number, in order.
 */
package com.zalnodor.balance.core.repository.xml.function;

public final class AddFunction extends ArithmeticFunction {

	public AddFunction(String[] args) {
		super(args);
	}

	@Override
	protected Double combine(Double d1, Double d2) {
		return d1 + d2;
	}

}
