package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;

/**
 * Element, which selects a sub-account by id; the selection ends when the element finishes
 */
public final class SubAccountElement extends XmlElement {

	public SubAccountElement(Provider repository, XmlElement parent) {
		super(repository, parent);
	}

	@Override
	public void parse() throws Exception {
		String id = getAttributeValue("id");
		
		ErrorLog.add("SUBACCOUNT: id=" + id);
		
		// The sub-account stays selected until finish() calls endSubAccount, so children run
		// inside it.
		getRepository().beginSubAccount(id);
	}

	@Override
	public void finish() throws Exception {
		getRepository().endSubAccount();
	}
	
	@Override
    public Object getValue() {
        // Passes the parent's value through unchanged.
        return getParent().getValueResolved();
    }

}
