/*
 * Passes a text to handleCallbackName during parsing. The text comes from the element's own value
 * attribute or, when that attribute is empty, from the parent's resolved value.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;

/**
 * Content bundle node.
 */
public final class ContentXmlElement extends XmlElement {

    public ContentXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void parse() throws Exception {
        String content = TextUtils.isEmpty(getAttributeValue("value")) ?
                (String) getParent().getValueResolved() : resolveValue(this);
        // Empty or null text produces no callback.
        if (!TextUtils.isEmpty(content))
            handleCallbackName(content);
    }
}
