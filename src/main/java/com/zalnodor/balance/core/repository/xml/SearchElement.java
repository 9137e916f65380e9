/*
 * Cuts a region of the input String between optional start and end markers, then splits it,
 * applies a regex replacement, collects regex matches or keeps it unchanged. The outcome is held
 * in result as a String, a String[] or null. It is copied to a repository variable and an account
 * extra when those attributes are set, returned by getValue, and checked by executeChildren before
 * any children run. A regex search with group -1 also records capture groups for getString.
 */
package com.zalnodor.balance.core.repository.xml;

import android.text.TextUtils;

import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.util.ErrorLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Element, which execute some search operation among input string<br>
 * All text children are not executed if they don't match conditions 
 */
public final class SearchElement extends XmlElement implements ValueProvider {

	/**
	 * Holds a String, a String[] or null; null until a search runs, and not cleared at the start
	 * of a parse.
	 */
	private Object result;
	/**
	 * Capture groups of the last match found with group -1; allocated on the first such match,
	 * then reused and never reset by parse.
	 */
	private String[] groups;

	public SearchElement(Provider repository, XmlElement parent) {
		super(repository, parent);

		// Initial values read by parse: group -1 keeps whole matches and records capture groups,
		// and offset 0 adds no shift.
		setAttribute("group", "-1");
		setAttribute("offset", "0");
	}

	@Override
	public void parse() throws Exception {
		Object inputValue = getInputValue();
		if (inputValue instanceof String) {
			String string = (String) inputValue;
			int start = 0;
			int end = string.length();

			String startStr = getAttributeValue("start");
			String endStr = getAttributeValue("end");
			int offset = getIntAttribute("offset");
			String regex = getAttributeValue("regex");
			String replace = getAttributeValue("replace");
			String split = getAttributeValue("split");
			int group = getIntAttribute("group");

			// calculate borders
			if (!TextUtils.isEmpty(startStr)) {
				// A missing start marker calls handleError and returns at once, leaving result as
				// it was.
				start = string.indexOf(startStr);
				if (start == -1) {
					// Incorrect start, search won't work
					handleError();
					return;
				}
			}
			if (!TextUtils.isEmpty(endStr)) {
				// The end search begins after the start marker, or offset characters past the
				// start index when offset is nonzero: for "Balance: 12.50 rub" with start
				// "Balance:" and end "rub", it begins at 8 and finds 15.
				end = string.indexOf(endStr, start + (offset == 0 ? (startStr != null ? startStr.length() : 0) : offset));
				if (end == -1) {
					// Incorrect end, search won't work
					handleError();
					return;
				}
			}

			// make substring
			if (!(start == 0 && end == string.length())) {
				// With offset 0 the start marker stays in the text, so the example gives "Balance:
				// 12.50 ". When the region is the whole string, offset is ignored.
				string = string.substring(start + offset, end);
				ErrorLog.add("SEARCH: substring=" + string);
			}

			// do search
			if (TextUtils.isEmpty(regex) || replace != null) {
				// A non-empty split wins over replace. Replace also needs a regex, and with
				// neither the region itself becomes the result.
				if (!TextUtils.isEmpty(split)) {
					ErrorLog.add("SEARCH: split=" + split);
					String[] vals = string.split(split);
					List<String> valList = new ArrayList<String>();
					for (String val : vals) {
						if (!TextUtils.isEmpty(val)) {
							valList.add(val);
						}
					}
					// An empty split list leaves no result, as on a first parse.
					result = null;
					if (valList.size() == 1) {
						result = valList.get(0);
						ErrorLog.add("SEARCH: " + regex + " >> " + result);
					} else if (valList.size() > 1) {
						result = valList.toArray(new String[0]);
						ErrorLog.add("SEARCH: " + regex + " >> size=" + ((String[]) result).length);
					}
				} else if (!TextUtils.isEmpty(regex) && replace != null) {
					ErrorLog.add("SEARCH: replace=" + replace + " > regex=" + regex);
					result = string.replaceAll(regex, replace);
					ErrorLog.add("REPLACE: " + replace + " >> " + result);					
				} else {
					result = string;
				}
			} else {
				ErrorLog.add("SEARCH: regex=" + regex);
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(string);
				List<String> vals = new ArrayList<String>();
				while (m.find()) {
					// With group -1 each whole match is kept and its capture groups overwrite
					// groups. Otherwise only capture group number group of each match is kept.
					if (group == -1) {
						vals.add(m.group());
						if (groups == null) {
							groups = new String[m.groupCount()];
						}
						for (int i = 0; i < m.groupCount(); i++) {
							groups[i] = m.group(i + 1);
						}
					} else {
						vals.add(m.group(group));				
					}
				}
				// A single match collapses to a plain String; no match leaves an empty array,
				// which triggers handleError below.
				result = vals.toArray(new String[0]);
				if (((String[]) result).length == 1) {
					result = ((String[]) result)[0];
					ErrorLog.add("SEARCH: " + regex + " >> " + result);
				} else if (((String[]) result).length > 1) {
					ErrorLog.add("SEARCH: " + regex + " >> size=" + ((String[]) result).length);
				}
			}
			if (result instanceof String) {
				if (!TextUtils.isEmpty(getAttributeValue("var"))) {
					getRepository().setVariable(getAttributeValue("var"), (String) result);
				}
				if (!TextUtils.isEmpty(getAttributeValue("property"))) {
					getRepository().getAccount().getExtras().put(getAttributeValue("property"), (String) result);
				}
			} else if (result instanceof String[]) {
				if (((String[]) result).length > 0) {
					if (!TextUtils.isEmpty(getAttributeValue("var"))) {
						getRepository().setVariable(getAttributeValue("var"), ((String[]) result)[0]);
					}
					if (!TextUtils.isEmpty(getAttributeValue("property"))) {
						getRepository().getAccount().getExtras().put(getAttributeValue("property"), ((String[]) result)[0]);
					}
				}
			}
		}
		// Runs even when the input was not a String, so it judges any result left by an earlier
		// parse; a null result never calls handleError.
		if ((result instanceof String &&  TextUtils.isEmpty((String) result))
				|| (result instanceof String[] && (result == null || ((String[]) result).length == 0))) {
			handleError();
		}
	}

	@Override
	public String getPrefix()
	{
		// Names the prefix of this element's ${group.N} terms.
		return "group";
	}

	@Override
	public void executeChildren() throws Exception
	{
		if (result instanceof String) {
			String res = (String) result;

			if (!TextUtils.isEmpty(res)) {
				super.executeChildren();
			}
		} else if (result instanceof String[]) {
			String[] res = (String[]) result;

			if (res != null && res.length > 0) {
				super.executeChildren();
			}
		}
	}

	@Override
	public Object getValue() {
		return result;
	}

	@Override
	public String getString(String name) throws ParseException {
		try {
			if ("length".equals(name)) {
				// A numeric name is a 1-based group number, so 2 returns groups[1]. A non-numeric
				// name, 0, or a null groups throws, rethrown as ParseException; numbers past the
				// count return null.
				return "" + groups.length;
			} else {
				int groupNum = Integer.parseInt(name);
				if (groupNum <= groups.length) {
					return groups[groupNum - 1];
				}
			}
		} catch (Exception e) {
			throw new ParseException(e);
		}
		return null;
	}

}
