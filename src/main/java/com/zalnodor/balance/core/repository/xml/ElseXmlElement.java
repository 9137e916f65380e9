/*
 * Yields the parent's input value as its own value, or null when there is no parent.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;

/**
 * Node returning the parent's input value.
 */
public final class ElseXmlElement extends XmlElement {

    public ElseXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public Object getValue() {
        return getParent() != null ? getParent().getInputValue() : null;
    }

}
