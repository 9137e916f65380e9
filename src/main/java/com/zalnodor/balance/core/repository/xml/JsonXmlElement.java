/*
 * Parses its input into a JSON object during parsing and answers key lookups against it as the
 * json value provider. Input may be JSON text or an object passed down from an enclosing element,
 * and the name attribute narrows it to a nested object. Parse failures are logged and leave no
 * object, which triggers error handling when the element is required.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;

/**
 * JSON extractor.
 */
public final class JsonXmlElement extends XmlElement implements ValueProvider {

    private JsonObject jsonElement;

    public JsonXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void parse() throws Exception {
        // JSON data should be obtained from both the string's response and nested contexts
        Object data = getInputValue();
        if (data != null) {
            try {
                if (data instanceof String) {
                    JsonParser parser = new JsonParser();
                    // getAsJsonObject throws when the text is valid JSON but not an object, such
                    // as an array; the catch below turns that into a null object.
                    jsonElement = parser.parse(new StringReader((String) data)).getAsJsonObject();
                    if (!TextUtils.isEmpty(this.getAttributeValue("name"))) {
                        jsonElement = jsonElement.getAsJsonObject(this.getAttributeValue("name"));
                    }
                } else if (data instanceof JsonObject) {
                    if (TextUtils.isEmpty(this.getAttributeValue("name"))) {
                        jsonElement = (JsonObject) data;
                    } else {
                        // A missing member yields null here, which the required check below
                        // reports.
                        jsonElement = ((JsonObject) data).getAsJsonObject(this.getAttributeValue("name"));
                    }
                }
            } catch (Exception e) {
                ErrorLog.add("JSON exception: data=" + data);
                jsonElement = null;
            }
        }
        if (isRequired() && jsonElement == null) {
            handleError();
        }
    }

    @Override
    public Object getValue() {
        return jsonElement;
    }

    @Override
    public String getPrefix() {
        return "json";
    }

    @Override
    public String getString(String query) throws ParseException {
        try {
            if (jsonElement == null)
                throw new ParseException("JSON: empty");
            if (!TextUtils.isEmpty(query)) {
                // Only top-level keys are looked up; for example, query balance on {"balance":
                // 12.5} returns "12.5". A missing key or a non-primitive value ends in a
                // ParseException.
                return jsonElement.get(query).getAsString();
            } else {
                throw new ParseException("JSON: Wrong key: " + query);
            }
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }
}
