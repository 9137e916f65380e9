/*
 * Edits stored cookies in place: for every provider cookie whose name matches the name attribute,
 * ignoring case, parts of its value are removed.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;

import java.net.HttpCookie;

public final class CookieProcessorXmlElement extends XmlElement {

    public CookieProcessorXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public final void parse() throws Exception {
        Provider repository = getRepository();
        String name = getAttributeValue("name");
        String remove = getAttributeValue("remove");

        for (HttpCookie cookie : repository.getCookies()) {

            if (name.equalsIgnoreCase(cookie.getName())) {
                if (!TextUtils.isEmpty(remove))
                    cookie.setValue(cookie.getValue().replaceAll(remove, ""));
            }
        }
    }
}
