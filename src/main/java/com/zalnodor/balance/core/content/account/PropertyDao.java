/*
 * Stores name and value properties per account through the content resolver, one row per account
 * and name pair. saveProperty updates the pair's row if a query finds it, and inserts one
 * otherwise. getProperties reads all pairs of an account into a map, getProperty reads one value,
 * and deleteByAccount removes all of an account's rows.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.util.CursorUtils;

import java.util.HashMap;
import java.util.Map;

public final class PropertyDao {

    /**
     * An existing row for the pair is updated in place, with property_account_id and property_name
     * rewritten to the same values.
     */
    public static void saveProperty(Context context, int aAccountId, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("property_account_id", aAccountId);
        values.put("property_name", name);
        values.put("property_value", value);

        Cursor c = context.getContentResolver().query(
                BalanceContract.Properties.PROPERTIES_URI,
                null,
                "property_account_id= ? AND property_name= ?",
                new String[]{String.valueOf(aAccountId), name},
                null);
        try {
            // The update matches every row with this account and name, so any duplicates all get
            // the new value.
            if (c.moveToFirst()) { // update
                context.getContentResolver().update(
                        BalanceContract.Properties.PROPERTIES_URI,
                        values,
                        "property_account_id= ? AND property_name= ?",
                        new String[]{String.valueOf(aAccountId), name}
                );
            } else { // insert
                context.getContentResolver().insert(
                        BalanceContract.Properties.PROPERTIES_URI,
                        values);
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }
    }

    public static void deleteByAccount(Context context, int aAccountId) {
        context.getContentResolver().delete(
                BalanceContract.Properties.PROPERTIES_URI,
                "property_account_id= ?",
                new String[]{String.valueOf(aAccountId)});
    }

    /**
     * Returns an empty map when the account has no properties. If two rows share a name, the one
     * the cursor returns later wins in the HashMap.
     */
    public static Map<String, String> getProperties(Context aContext, int aAccountId) {
        Cursor propCur = aContext.getContentResolver().query(
                BalanceContract.Properties.PROPERTIES_URI,
                null,
                "property_account_id= ?",
                new String[]{String.valueOf(aAccountId)},
                null);

        Map<String, String> result = new HashMap<String, String>();

        try {
            propCur.moveToFirst();
            while (!propCur.isAfterLast()) {
                result.put(
                        CursorUtils.getStringColumn(propCur, "property_name"),
                        CursorUtils.getStringColumn(propCur, "property_value")
                );
                propCur.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(propCur);
        }

        return result;
    }

    /**
     * Returns null when no row matches, which callers cannot tell apart from a stored null value.
     */
    public static String getProperty(Context context, int aAccountId, String name) {

        Cursor c = context.getContentResolver().query(
                BalanceContract.Properties.PROPERTIES_URI,
                null,
                "property_account_id= ?  AND property_name= ? ",
                new String[]{String.valueOf(aAccountId), name},
                null);
        String value = null;
        try {
            if (c.moveToFirst()) {
                value = CursorUtils.getStringColumn(c, "property_value");
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }
        return value;
    }
}
