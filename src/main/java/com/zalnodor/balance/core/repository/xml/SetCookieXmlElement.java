/*
 * Stores a cookie on the provider from this element's input value and logs it.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;

public final class SetCookieXmlElement extends XmlElement {

    public SetCookieXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public final void parse() throws Exception {
        if (TextUtils.isEmpty(getAttributeValue("name")))
            return;

        // The input value is cast to String, so it must be a String or null.
        String value = (String) getInputValue();
        String nameAttr = getRepository().expand(this, getAttributeValue("name"));
        // A name containing a colon is split, and its first two parts are passed separately, e.g.
        // "a:b:c" gives "a" and "b". Otherwise the whole name is used.
        String[] names = nameAttr.split(":");

        if (names.length > 1)
            getRepository().addCookie(names[0], names[1], value);
        else
            getRepository().addCookie(nameAttr, value);

        ErrorLog.add("COOKIE: " + nameAttr + " >> " + value);
    }
}
