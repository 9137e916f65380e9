/*
 * Pulls data out of raw HTML by plain string search: quoted tag attributes, text after a tag,
 * tables as rows of cell strings, and form fields as named Token values. Tag markers are matched
 * as lowercase literals, and each search resumes after the last closing marker it found.
 */
package com.zalnodor.balance.core.util;

import android.text.TextUtils;

import com.zalnodor.balance.core.model.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public final class HtmlParser
{
    // Only name=value pairs with a single- or double-quoted value match; names are lowercased, the
    // quotes are cut off, and a repeated name keeps its last value, e.g. type="text" NAME='u'
    // gives {type=text, name=u}.
    public static Map<String, String> parseAttributes(String attrsString)
    {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = Pattern
                .compile("[\\w:.-]+=(\"[^\"]*\"|'[^']*')")
                .matcher(attrsString);
        while (matcher.find())
        {
            String s = matcher.group();
            String[] attribute = new String[]{null,""};
            int index = s.indexOf("=");
            attribute[0] = s.substring(0,index).toLowerCase();
            attribute[1] = s.substring(index+1);
            if (!TextUtils.isEmpty(attribute[0]))
                result.put(attribute[0].toLowerCase(),attribute[1].substring(1,attribute[1].length()-1));
        }
        return result;
    }

    public static String extractText(String str, int startIndex)
    {
        return extractTextUntil(str,startIndex,"<");
    }

    private static String extractTextUntil(String str, int startIndex, String cut)
    {
        // Searching from startIndex + 1 skips the tag's own '<'; the text runs from just past the
        // next '>' to the next cut and is trimmed, e.g. "<td a=1> 12 </td>" with cut "</td>" gives
        // "12".
        int start = str.indexOf(">", startIndex + 1) + 1;
        int end = str.indexOf(cut, start);
        if (start < 0 || end < 0)
        {
            return null;
        }
        return str.substring(start, end).trim();
    }


    public static String[][] parseTable(String str, int startIndex)
    {
        // Rows are collected only before the first </table> at or after startIndex, or up to the
        // end of the text when none follows.
        int endIndex = str.indexOf(TAG_TABLE_CLOSE, startIndex);
        if (endIndex == -1)
            endIndex = str.length();
        List<String[]> resultList = new ArrayList<>();
        do
        {
            startIndex = str.indexOf(TAG_TABLE_ROW_OPEN, startIndex);
            if (startIndex != -1 && startIndex < endIndex)
            {
                int rowEndIndex = str.indexOf(TAG_TABLE_ROW_CLOSE, startIndex);
                String[] row = parseTableRow(str, startIndex, rowEndIndex);
                // Rows with no cells are dropped.
                if (row != null && row.length > 0)
                    resultList.add(row);
                startIndex = rowEndIndex + 1;
            }
        } while (startIndex != -1 && startIndex < endIndex);
        return resultList.toArray(new String[0][0]);
    }

    private static String[] parseTableRow(String str, int startIndex, int endIndex)
    {
        List<String> resultList = new ArrayList<>();
        do
        {
            startIndex = str.indexOf(TAG_TABLE_CELL_OPEN, startIndex);
            if (startIndex != -1 && startIndex < endIndex)
            {
                int cellEndIndex = str.indexOf(TAG_TABLE_CELL_CLOSING, startIndex);
                // An empty cell gives "" and is kept, so column positions stay aligned; a cell
                // whose closing </td> cannot be found gives null and is skipped.
                String cellText = extractTextUntil(str, startIndex, TAG_TABLE_CELL_CLOSING);
                if (cellText != null)
                    resultList.add(cellText);
                startIndex = cellEndIndex + TAG_TABLE_CELL_CLOSING.length();
            }
        } while (startIndex != -1 && startIndex < endIndex);
        return resultList.toArray(new String[0]);
    }

    public static void collectInputs(Map<String, Token> resultMap,
                                     String htmlData,
                                     int maxCount,
                                     boolean collectSecondary,
                                     boolean collectVisible,
                                     boolean collectSelect,
                                     boolean collectPassword
    )
    {
        if (htmlData == null) return;

        // Positions are found in the lowercased copy, so <INPUT and <input both match, then used
        // to cut the tag from the original text so attribute values keep their case.
        String html = htmlData.toLowerCase();
        int iPos = html.indexOf(TAG_INPUT_OPEN, 0);
        int sPos = html.indexOf(TAG_SELECT_OPEN, 0);
        while (iPos != -1 || sPos != -1)
        {
            int pos = -1;
            if (iPos == -1)
            {
                pos = sPos;
            }
            else
            {
                // The earlier of the next input and select tag is handled first, so tags are
                // visited in document order.
                pos = sPos == -1 ? iPos : Math.min(iPos, sPos);
            }
            if (pos != -1)
            {
                int eOfTile = htmlData.indexOf(">", pos);
                if (eOfTile != -1)
                {
                    // The tag text stops before its '>'; a tag with no '>' after it ends the whole
                    // scan.
                    String inputTag = htmlData.substring(pos, eOfTile);
                    Map<String, String> attributes = parseAttributes(inputTag);
                    if (inputTag.startsWith(TAG_SELECT_OPEN) ||
                            inputTag.startsWith(TAG_SELECT_OPEN.toUpperCase()))
                        attributes.put(INPUT_ATTR_TYPE_NAME, INPUT_TYPE_SELECT);

                    if (attributes.containsKey(INPUT_ATTR_TYPE_NAME) ||
                            attributes.containsKey(INPUT_ATTR_TYPE_NAME.toUpperCase()))
                    {
                        String typeAttribute = attributes.get(INPUT_ATTR_TYPE_NAME);
                        // Needs a non-empty name and a type whose flag is set (hidden by
                        // collectSecondary, text by collectVisible, select by collectSelect,
                        // password by collectPassword), compared ignoring case; a later field with
                        // the same name replaces an earlier one.
                        if (!TextUtils.isEmpty(attributes.get(INPUT_ATTR_NAME_NAME)) && (
                                typeAttribute.equalsIgnoreCase(INPUT_TYPE_HIDDEN) && collectSecondary ||
                                        typeAttribute.equalsIgnoreCase(INPUT_TYPE_TEXT) && collectVisible ||
                                        typeAttribute.equalsIgnoreCase(INPUT_TYPE_SELECT) && collectSelect ||
                                        typeAttribute.equalsIgnoreCase(INPUT_TYPE_PASSWORD) && collectPassword
                                ))
                        {
                            resultMap.put(
                                    attributes.get(INPUT_ATTR_NAME_NAME),
                                    new Token(attributes.get(INPUT_ATTR_VALUE_NAME)));
                        }
                    }
                }
                else
                {
                    break;
                }
                // Both searches restart from the end of the tag just read, so each tag is
                // processed once.
                iPos = html.indexOf(TAG_INPUT_OPEN, eOfTile);
                sPos = html.indexOf(TAG_SELECT_OPEN, eOfTile);
            }
        }
    }



    private final static String TAG_TABLE_CLOSE = "</table>";
    private final static String TAG_TABLE_ROW_OPEN = "<tr";
    private final static String TAG_TABLE_ROW_CLOSE = "</tr>";
    private final static String TAG_TABLE_CELL_OPEN = "<td";

    // The trailing space means "<input>" or "<input" followed by a newline is not matched.
    private final static String TAG_INPUT_OPEN = "<input ";
    private final static String TAG_SELECT_OPEN = "<select ";

    private final static String INPUT_ATTR_TYPE_NAME = "type";
    private final static String INPUT_TYPE_HIDDEN = "hidden";
    private final static String INPUT_TYPE_TEXT = "text";
    private final static String INPUT_TYPE_SELECT = "select";
    private final static String INPUT_TYPE_PASSWORD = "password";
    private static final String INPUT_ATTR_NAME_NAME = "name";
    private static final String INPUT_ATTR_VALUE_NAME = "value";
    private final static String TAG_TABLE_CELL_CLOSING = "</td>";
}
