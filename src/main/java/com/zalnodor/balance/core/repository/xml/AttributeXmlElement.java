/*
 * Parses the incoming value as HTML-style attributes and exposes both one selected attribute and
 * the whole map. parse fills the map and the chosen value, and can store that value as a provider
 * variable and as an account extra; getValue and getString then read what parse left.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.HtmlParser;

import java.util.Map;

/**
 * Parses attributes from a string value
 */
public final class AttributeXmlElement extends XmlElement implements ValueProvider {

    private Map<String, String> attributes;
    private String value;

    public AttributeXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public final void parse() throws Exception {
        // The input is this element's value attribute, or else the parent's resolved value. For a
        // String array only the first element is parsed, and an empty array leaves both fields
        // null.
        Object val = getInputValue();
        if (val instanceof String) {
            attributes = HtmlParser.parseAttributes((String) val);
            // The name attribute picks which parsed attribute becomes this element's value.
            value = attributes.get(getAttributeValue("name"));
        } else if (val instanceof String[]) {
            String[] strings = (String[]) val;

            if (strings.length > 0) {
                attributes = HtmlParser.parseAttributes(strings[0]);
                value = attributes.get(getAttributeValue("name"));
            }
        }

        // A null value, meaning no such attribute was found, skips both stores.
        if (value instanceof String) {
            if (!TextUtils.isEmpty(getAttributeValue("var")))
                getRepository().setVariable(getAttributeValue("var"), value);

            if (!TextUtils.isEmpty(getAttributeValue("property")))
                getRepository().getAccount().getExtras().put(this.getAttributeValue("property"), value);
        }
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final String getString(final String key) throws ParseException {
        // Returns any parsed attribute by key, and null before a successful parse.
        return attributes != null ? attributes.get(key) : null;
    }

    @Override
    public final String getPrefix() {
        return "attr";
    }

}
