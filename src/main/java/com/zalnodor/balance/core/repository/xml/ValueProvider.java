/*
 * Contract for elements that answer string lookups under a prefix, as JsonXmlElement does with
 * json.
 */
package com.zalnodor.balance.core.repository.xml;

import com.zalnodor.balance.core.exception.ParseException;

public interface ValueProvider {
    String getPrefix();

    String getString(String query) throws ParseException;
}
