/*
 * Replaces a fixed set of HTML entities in a String input, then returns the Spanned that
 * Html.fromHtml builds, not a String. Non-String input returns an empty String.
 */
package com.zalnodor.balance.core.repository.xml.function;

import android.text.Html;

import java.util.HashMap;
import java.util.Map;

public final class HtmlFunction extends Function {
	
	private static final Map<String, String> entities = new HashMap<String, String>();
	
	static {
		entities.put("&minus;", "-");
		entities.put("&#8381;", "p");
		entities.put("&amp;", "&");
		entities.put("&lt;", "<");
		entities.put("&gt;", ">");
		entities.put("&nbsp;", "");
	}

	public HtmlFunction(String[] args) {
		super(args);
	}

	@Override
	public Object calculate(Object value) throws Exception {
		if (value instanceof String) {
			String str = (String) value;
			for (String entity : entities.keySet()) {
				// Each key is used as a regex, and HashMap order is unspecified, so the
				// replacement order is too.
				str = str.replaceAll(entity, entities.get(entity));
			}
			return Html.fromHtml(str);
		} else {
			return "";
		}
	}

}
