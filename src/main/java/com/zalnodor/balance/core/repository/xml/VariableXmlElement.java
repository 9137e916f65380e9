/*
 * Stores its input as a provider variable named by the name attribute, after passing it through
 * applyFunction. A string input is stored with the raw type attribute. For a string array, only
 * the first element is used and no type is passed. A null function result stores nothing.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;

public final class VariableXmlElement extends XmlElement {

    public VariableXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public final void parse() throws Exception {
        Object value = getInputValue();

        if (value instanceof String) {
            Object _result = applyFunction(value);

            if (_result == null)
                return;

            // Double results keep their numeric form through the double overload; anything else is
            // stored as its text.
            if (_result instanceof Double)
                getRepository().setVariable(getAttributeValue("name"), (double) (Double) _result, getRawAttribute("type"));
            else
                getRepository().setVariable(getAttributeValue("name"), _result.toString(), getRawAttribute("type"));
        } else if (value instanceof String[]) {
            String[] strings = (String[]) value;

            if (strings.length > 0) {
                Object _result = applyFunction(strings[0]);

                if (_result == null)
                    return;

                if (_result instanceof Double)
                    getRepository().setVariable(getAttributeValue("name"), (double) (Double) _result);
                else
                    getRepository().setVariable(getAttributeValue("name"), _result.toString());
            }
        }
    }
}
