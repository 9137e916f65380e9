/*
 * Adds one header to the enclosing HTTP request during parsing, using the expanded name attribute
 * and the resolved value; an element without a name adds nothing.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;

/**
 * Request header tag.
 */
public final class HeaderXmlElement extends XmlElement {

    public HeaderXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void parse() throws Exception {
        // Any parent other than an HTTP request is rejected with an exception.
        if (getParent() instanceof HttpRequestXmlElement == false) {
            throw new IllegalArgumentException();
        }
        if (!TextUtils.isEmpty(getAttributeValue("name"))) {
            HttpRequestXmlElement request = ((HttpRequestXmlElement) getParent());
            final String value = resolveValue(this);
            request.addHeader(getRepository().expand(this, getAttributeValue("name")), value);
        }
    }

}
