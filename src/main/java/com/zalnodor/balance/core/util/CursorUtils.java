/*
 * Reads typed values from a cursor's current row by column name, runs single-value queries, and
 * closes cursors without throwing.
 */
package com.zalnodor.balance.core.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class CursorUtils {

    /**
     * A column name that is not in the projection gives index -1, which the cursor cannot read.
     */
    public static String getStringColumn(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static int getIntColumn(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public static long getLongColumn(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static double getDoubleColumn(Cursor cursor, String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    public static boolean isNullColumn(Cursor cursor, String columnName) {
        return cursor.isNull(cursor.getColumnIndex(columnName));
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no rows; the cursor
     * is closed on both paths.
     */
    public static int queryIntValue(Context context, Uri uri, String columnName, String selection) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{columnName}, selection, null, null);

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        return 0;
    }

    /**
     * Does nothing for a null or already closed cursor; any exception thrown by close is
     * swallowed.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                // NO OP.
            }
        }
    }
}
