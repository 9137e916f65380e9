package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;

import java.io.StringReader;

/**
 * JSON extractor.
 */
public final class JsonXmlElement extends XmlElement implements ValueProvider {

    private com.google.b.l jsonElement;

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
                    com.google.b.n parser = new com.google.b.n();
                    jsonElement = parser.a(new StringReader((String) data)).g();
                    if (!TextUtils.isEmpty(this.getAttributeValue("name"))) {
                        jsonElement = jsonElement.b(this.getAttributeValue("name"));
                    }
                } else if (data instanceof com.google.b.l) {
                    if (TextUtils.isEmpty(this.getAttributeValue("name"))) {
                        jsonElement = (com.google.b.l) data;
                    } else {
                        jsonElement = ((com.google.b.l) data).b(this.getAttributeValue("name"));
                    }
                }
            } catch (Exception e) {
                ErrorLog.add("JSON exception: data=" + data);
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
    public String executeSuccessElement() {
        return "json";
    }

    @Override
    public String getString(String query) throws ParseException {
        try {
            if (jsonElement == null)
                throw new ParseException("JSON: empty");
            if (!TextUtils.isEmpty(query)) {
                return jsonElement.a(query).b();
            } else {
                throw new ParseException("JSON: Wrong key: " + query);
            }
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }
}
