/*
 * Feeds name and value pairs into the enclosing dialog during parsing. One pair comes from the
 * element's own name and value attributes. When include mentions option, one more pair is added
 * for each HTML option tag found in the input text.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DialogParamXmlElement extends XmlElement {

    public DialogParamXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void parse() throws Exception {
        final String include = getAttributeValue("include");
        // Only a dialog parent can receive the pairs, so any other parent aborts parsing.
        if (getParent() instanceof DialogXmlElement == false) {
            throw new RuntimeException("DialogXmlElement not found!");
        }
        DialogXmlElement dialog = ((DialogXmlElement) getParent());
        if (!TextUtils.isEmpty(getAttributeValue("name"))) {
            String value = resolveValue(this);
            dialog.addParam(getRepository().expand(this, getAttributeValue("name")), value);
        }
        if (!TextUtils.isEmpty(include) && include.contains("option")
                && getParent().getParent() != null) {
            String data;
            if (TextUtils.isEmpty(getAttributeValue("value"))) {
                data = (String) getParent().getInputValue();
            } else {
                data = (String) getInputValue();
            }
            final String regex = "<option[^>]*value=('([^']*)'|\"([^\"]*)\")[^>]*>([^<]*)</option>";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(data);
            while (m.find()) {
                // Group 4 is the option label and becomes the key. The value comes from group 2
                // for single quotes or group 3 for double quotes, so <option
                // value="7">Seven</option> adds Seven -> 7.
                dialog.addParam(m.group(4), m.group(m.group(2) != null ? 2 : 3));
            }
        }
    }

}
