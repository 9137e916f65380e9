/*
 * Holds positional parameters for a named callback; getString reads them by 1-based number, and
 * getPrefix names them "param".
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.repository.Provider;

/**
 * Represents repository <code>callback</code> element in XML tree
 */
public final class CallbackXmlElement extends XmlElement implements ValueProvider {
    private String[] values;

    public CallbackXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public final String getString(final String key) throws ParseException {

        try {
            // Keys are 1-based: "1" returns values[0] and a number above the length returns null.
            // A non-numeric key, or one below 1, fails and is rethrown as ParseException.
            int i = Integer.parseInt(key);
            if (i <= values.length)
                return values[i - 1];

            return null;

        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    @Override
    public final String getPrefix() {
        return "param";
    }
}
