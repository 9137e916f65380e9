/*
 * Pauses the calling thread when the input value is a String: the text goes through
 * NumberParser.stripNonDecimal, is parsed as a long, and that many milliseconds are slept.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.NumberParser;

public final class DelayElement extends XmlElement {

	public DelayElement(Provider repository, XmlElement parent) {
		super(repository, parent);
	}

	@Override
	public void parse() throws Exception {
		Object inputValue = getInputValue();
		if (inputValue instanceof String) {
			long delay = Long.parseLong(NumberParser.stripNonDecimal((String) inputValue));
			Thread.sleep(delay);
		}
	}

}
