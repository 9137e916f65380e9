/*
 * Adds one HTTP header to the parent dialog; the dialog sends these headers when it fetches its
 * captcha image.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;

public final class DialogHeaderXmlElement extends XmlElement {

    public DialogHeaderXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public final void parse() throws Exception {
        // Only valid directly under a DialogXmlElement; any other parent throws
        // IllegalArgumentException.
        if (!(getParent() instanceof DialogXmlElement))
            throw new IllegalArgumentException();

        if (!TextUtils.isEmpty(getAttributeValue("name"))) {
            DialogXmlElement e = (DialogXmlElement) getParent();

            String value = resolveValue(this);

            // The name is expanded again after getAttributeValue's expansion. The value comes from
            // resolveValue, so the value and encode attributes apply. An empty name adds nothing.
            e.addHeader(getRepository().expand(this, getAttributeValue("name")), value);
        }
    }
}
