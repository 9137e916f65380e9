/*
 * Stores a value as a provider property under the expanded name attribute.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;

/**
 * Property node.
 */
public final class PropertyXmlElement extends XmlElement {

    public PropertyXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void parse() throws Exception {
        Object result;
        // Without a value attribute the parent's resolved value is used, with its function
        // applied; otherwise this element's value and encode attributes decide.
        if (TextUtils.isEmpty(getAttributeValue("value"))) {
            result = getParent().getValueResolved();
        } else {
            result = resolveValue(this);
        }
        // A String array contributes its first element; an empty array or any other type sets
        // nothing.
        if (result instanceof String) {
            getRepository().setProperty(this.getAttributeValue("name"), (String) result);
        } else if (result instanceof String[]) {
            String[] array = (String[]) result;
            if (array.length > 0)
                getRepository().setProperty(this.getAttributeValue("name"), array[0]);
        }
    }

}
