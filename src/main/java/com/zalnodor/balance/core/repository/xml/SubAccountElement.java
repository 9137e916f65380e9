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
		
		// The sub-account stays selected until finish() calls commit, so children run
		// inside it.
		getRepository().prepareUpdate(id);
	}

	@Override
	public void finish() throws Exception {
		getRepository().commit();
	}
	
	@Override
    public Object getValue() {
        // Passes the parent's value through unchanged.
        return getParent().getValueResolved();
    }

}
