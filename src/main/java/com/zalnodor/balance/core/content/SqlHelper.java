/*
 * Turns int or string values into a parenthesised, comma-separated list for an SQL IN clause.
 * Strings are escaped; numbers are joined as they print.
 */
package com.zalnodor.balance.core.content;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the "(a,b,...)" list of an SQL IN clause.
 */
public final class SqlHelper {

    private SqlHelper() {
    }

    /**
     * Example: buildInClause(3, 7) gives "(3,7)", and no values give "()".
     */
    public static String buildInClause(int... values) {
        List<Integer> list = new ArrayList<Integer>();
        for (int value : values) {
            list.add(value);
        }
        return toInClause(list);
    }

    /** Strings are quoted as SQL literals. */
    public static String buildInClause(List<String> values) {
        List<String> quoted = new ArrayList<String>();
        for (String value : values) {
            // sqlEscapeString wraps each value in single quotes and doubles any quote inside it,
            // so O'Neil becomes 'O''Neil'.
            quoted.add(DatabaseUtils.sqlEscapeString(value));
        }
        return "(" + TextUtils.join(",", quoted) + ")";
    }

    public static String toInClause(List<Integer> values) {
        return "(" + TextUtils.join(",", values) + ")";
    }
}
