/*
 * Shows a String input as a toast through BalanceFormatter, using the application context; any
 * other input does nothing.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.view.BalanceFormatter;

public final class ToastElement extends XmlElement {

	public ToastElement(Provider repository, XmlElement parent) {
		super(repository, parent);
	}

	@Override
	public void parse() throws Exception {
		Object inputValue = getInputValue();
		if (inputValue instanceof String) {
			BalanceFormatter.showToast(getRepository().getContext().getApplicationContext(), (String) inputValue);
		}
	}

}
