/*
 * Reads HTML from its own resolved value attribute, or from the parent's resolved value when that
 * attribute is empty, and exposes the rows HtmlParser.parseTable returns.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;
import com.zalnodor.balance.core.util.HtmlParser;

/**
 * Element, which parses an HTML table from its own value or from the parent's value
 */
public final class TableElement extends XmlElement {

	private String[][] table;

	public TableElement(Provider repository, XmlElement parent) {
		super(repository, parent);
	}

	@Override
	public void parse() throws Exception {
		Object inputData = TextUtils.isEmpty(getAttributeValue("value")) ? getParent().getValueResolved() : resolveValue(this);
		if (inputData instanceof String) {
			String html = (String) inputData;

			// Non-String input skips this, so table keeps the rows of an earlier parse, or null.
			table = HtmlParser.parseTable(html, 0);

			ErrorLog.add("TABLE: " + table.length + " row(s)");
		}
	}

	@Override
	public Object getValue() {
		return table;
	}

}
