/*
 * Stores the tariff plan on the provider from string input, after stripping non-decimal characters
 * and trimming; any other input is ignored.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.NumberParser;

/**
 * Tariff plan node.
 */
public final class PlanXmlElement extends XmlElement {

    public PlanXmlElement(Provider repository, XmlElement parent) {
        super(repository, parent);
    }

    @Override
    public void parse() throws Exception {
        Object data = getInputValue();
        if (data != null && data instanceof String) {
            String result = NumberParser.stripNonDecimal((String) data);
            getRepository().setTariffPlan(result.trim());
        }
    }

}
