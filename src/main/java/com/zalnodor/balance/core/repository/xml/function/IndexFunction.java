package com.zalnodor.balance.core.repository.xml.function;

/**
 * Function which gets the Object at a 1-based index of an array
 */
public final class IndexFunction extends Function {

	public IndexFunction(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		if (value instanceof Object[]) {
			if (args != null && args.length > 1) {
				int index = Integer.parseInt(args[1]);
				Object[] array = (Object[]) value;
				// The index is 1-based; past the end it gives "", while 0 or a negative index
				// throws and apply returns null.
				if (index <= array.length) {
					return array[index - 1];
				} else {
					return "";
				}
			} else {
				return value;
			}
		} else {
			return value;
		}
	}

}
