/*
 * Returns a random integer from 0 to 999998 as a String, ignoring the input and arguments.
 */
package com.zalnodor.balance.core.repository.xml.function;

import java.util.Random;

/**
 * Function which generates a random value<br>
 */
public final class RandomFunction extends Function {

	public RandomFunction(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		return String.valueOf(new Random().nextInt(999999));
	}

}
