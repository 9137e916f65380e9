/*
 * Adds POST parameters to the parent HTTP request element. A named param is added with its
 * resolved value, and the include attribute also copies form inputs collected from HTML into the
 * request.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.model.Token;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.HtmlParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request POST parameter.
 */
public final class ParamXmlElement extends XmlElement {

    public ParamXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void parse() throws Exception {
        final String include = getAttributeValue("include");
        // Must sit directly under an HttpRequestXmlElement; any other parent throws
        // IllegalArgumentException.
        if (getParent() instanceof HttpRequestXmlElement == false) {
            throw new IllegalArgumentException();
        }
        if (!TextUtils.isEmpty(getAttributeValue("name"))) {
            HttpRequestXmlElement request = ((HttpRequestXmlElement) getParent());
            final String value = resolveValue(this);
            // encode defaults to true when the attribute is absent or empty; otherwise it is true
            // only for "true" in any case.
            boolean encode = TextUtils.isEmpty(getRawAttribute("encode")) ? true : getBoolAttribute("encode");
            // The name is expanded again after getAttributeValue. searchName is false unless it is
            // set to "true".
            request.addParam(
                    getRepository().expand(this, getAttributeValue("name")),
                    new Token(value, encode),
                    getBoolAttribute("searchName"));
        }
        // include is matched by substring, so "hidden,text" collects hidden and text inputs but
        // not select or password ones.
        if (!TextUtils.isEmpty(include)) {
            // Inputs are collected only when the request element itself has a parent.
            if (getParent().getParent() != null) {
                LinkedHashMap<String, Token> map = new LinkedHashMap<String, Token>();
                String text;
                // Without a value attribute the HTML is the request element's input value; with
                // one, it is this element's input value. Either must be a String, because it is
                // cast.
                if (TextUtils.isEmpty(getAttributeValue("value"))) {
                    text = (String) getParent().getInputValue();
                } else {
                    text = (String) getInputValue();
                }
                HtmlParser.collectInputs(map, text, 0,
                        include.contains("hidden"),
                        include.contains("text"),
                        include.contains("select"),
                        include.contains("password"));

                HttpRequestXmlElement request = ((HttpRequestXmlElement) getParent());
                // Collected inputs are added after the named param, in the order collected, each
                // with searchName false.
                for (Map.Entry<String, Token> entry : map.entrySet()) {
                    request.addParam(entry.getKey(), entry.getValue(), false);
                }
            }
        }
    }

}
