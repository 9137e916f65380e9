/*
 * Ends the nearest enclosing foreach loop by giving every ancestor, up to and including that loop,
 * position 2.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;

/**
 * Break from Foreach bundle.
 */
public final class BreakXmlElement extends XmlElement {

    public BreakXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void execute() throws Exception {
        // Break parent foreach
        XmlElement parent = getParent();
        while(parent != null) {
            // Value 2 is above the foreach loop's limit of 1, so the loop stops before its next
            // item.
            parent.setPosition(2);
            if (parent instanceof ForeachXmlElement)
                break;
            parent = parent.getParent();
        }
    }

}
