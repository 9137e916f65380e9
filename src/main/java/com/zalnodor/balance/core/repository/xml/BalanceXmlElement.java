/*
 * Turns the input value into an Amount and adds it to the provider's amounts. Attributes choose
 * how the value is read (number or text), and set its units, sign, colour, label, id and list
 * position. A numeric value also passes through the element's function attribute.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;
import com.zalnodor.balance.core.util.NumberParser;

import java.util.Arrays;

public final class BalanceXmlElement extends XmlElement {

    /**
     * Looked up by position: "double" is a number, "text" and "date" are shown as text. An unknown
     * type gives -1, so no Amount is built.
     */
    private final static String[] TYPES = new String[]{"double", "text", "date"};
    /**
     * Colour codes are position plus one: red 1, green 2, blue 3, magenta 4. A missing or unknown
     * colour keeps 0.
     */
    private final static String[] COLORS = new String[]{"red", "green", "blue", "magenta"};

    public BalanceXmlElement(final Provider repository, final XmlElement parent) {
        super(repository, parent);

        // Defaults are no units, index 0 (append) and fractional display on.
        setAttribute("units", "");
        setAttribute("index", "0");
        setAttribute("fractional", "true");
    }

    @Override
    public final void parse() throws Exception {

        Object value = getInputValue();
        String units = getAttributeValue("units");
        String type = getAttributeValue("type");
        int index = getIntAttribute("index");
        boolean fractional = getBoolAttribute("fractional");
        boolean negative = getBoolAttribute("negative");

        String label = getAttributeValue("name");
        String balanceId = getAttributeValue("id");
        String color = getAttributeValue("color");

        String _value = "";
        int _type = 0;
        int _color = 0;

        if (value instanceof String)
            _value = (String) value;
        else if (value instanceof String[]) {
            String[] strings = (String[]) value;

            if (strings.length > 0)
                _value = strings[0];
        }

        // With no type attribute _type stays 0, so the value is read as a number. Matching ignores
        // case, e.g. "Text" gives 1.
        if (!TextUtils.isEmpty(type))
            _type = Arrays.asList(TYPES).indexOf(type.toLowerCase());

        if (!TextUtils.isEmpty(color)) {
            color = color.toLowerCase();

            for (int i = 0; i < COLORS.length; ++i) {

                if (COLORS[i].equals(color)) {
                    _color = i + 1;
                    break;
                }
            }
        }

        ErrorLog.add(String.format("BALANCE: %s, %s, %s, %s, %s, %s", _value, units, type, label, balanceId, _color));
        Amount amount = null;
        try {
            if (_type == 0) {

                // The value is cleaned by NumberParser.stripNonDigits before parseDouble. A
                // ParseException from this block is caught below and sent to handleError.
                Double doubleValue = NumberParser.parseDouble(NumberParser.stripNonDigits(_value));
                if (negative)
                    doubleValue *= -1;

                // The function result is cast to Double, so a function on this element must return
                // a Double.
                amount = new Amount((Double) applyFunction(doubleValue), units, fractional, _color);

            } else if (_type == 1 || _type == 2) {
                amount = new Amount(_value, _color);
            } else {
                // An unknown type adds nothing.
                return;
            }

            if (!TextUtils.isEmpty(label))
                amount.setLabel(label);

            if (!TextUtils.isEmpty(balanceId))
                amount.setBalanceId(balanceId);

            // index is 1-based: index 2 inserts at list position 1. A value of 0 (the default, or
            // a non-numeric index) appends.
            if (index != 0)
                getRepository().addAmount(index - 1, amount);
            else
                getRepository().addAmount(amount);

        } catch (ParseException pe) {
            handleError();
        }
    }
}
