/*
 * Describes one user prompt through its attributes: type, title, summary, input type, default and
 * a list of choices. It is built without a parent and marked required. Without a provider,
 * attributes are read raw, which lets create build a prompt from plain strings.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;

/**
 * Элемент запроса интерактивных данных от пользователя.
 */
public final class InputXmlElement extends XmlElement {

    public InputXmlElement(Provider repository) {
        super(repository, null);
        setRequired(true);
    }

    public String getType() {
        return getAttributeValue("type");
    }

    public String getTitle() {
        return getAttributeValue("title");
    }

    public String getSummary() {
        return getAttributeValue("summary");
    }

    public String getInputType() {
        return getAttributeValue("inputType");
    }

    public String[] getNames() {
        return splitValues(0);
    }

    public String[] getValues() {
        return splitValues(1);
    }

    public String getDefaultValue() {
        return getAttributeValue("default");
    }

    /**
     * Creates a standalone input node without a provider.
     *
     * @param type      type
     * @param name      name
     * @param title     title
     * @param inputType input type
     * @return node
     */
    public static InputXmlElement create(String type, String name, String title, String inputType) {
        // With a null provider, getAttributeValue returns these values exactly as given.
        InputXmlElement instance = new InputXmlElement(null);
        instance.setAttribute("type", type);
        instance.setAttribute("name", name);
        instance.setAttribute("title", title);
        instance.setAttribute("inputType", inputType);
        return instance;
    }

    @Override
    public String getAttributeValue(String name) {
        return getRepository() != null
                ? super.getAttributeValue(name)
                : super.getRawAttribute(name);
    }

    /**
     * Reads values as semicolon-separated name::value pairs and returns one side of each: index 0
     * gives names and index 1 gives values. For "a::1;b::2" that is [a, b] or [1, 2]. Each pair
     * must contain :: when values are requested, and an empty attribute gives an empty array.
     */
    private String[] splitValues(int index) {
        String[] result;
        if (!TextUtils.isEmpty(getAttributeValue("values"))) {
            String[] pairs = getAttributeValue("values").split(";");
            result = new String[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                result[i] = pairs[i].split("::")[index];
            }
        } else {
            result = new String[0];
        }
        return result;
    }
}
