/*
 * Keeps one row per provider id, holding provider data and an md5 string, read and written through
 * the content resolver. queryProvider is the shared lookup for the two readers. saveProvider
 * updates the row found for the id or inserts a new one.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.util.CursorUtils;

public final class ProviderDao {

    private static Cursor queryProvider(Context context, String aProviderId) {
        return context.getContentResolver().query(
                BalanceContract.Providers.PROVIDERS_URI,
                null,
                "provider_id= ?",
                new String[]{aProviderId},
                null);
    }

    /**
     * Returns null when no row has this provider id, and otherwise the stored provider_data.
     */
    public static String getProviderData(Context aContext, String aProviderId) {
        Cursor cur = queryProvider(aContext, aProviderId);
        try {
            if (!cur.moveToFirst()) {
                return null;
            }
            return CursorUtils.getStringColumn(cur, "provider_data");
        } finally {
            CursorUtils.closeQuietly(cur);
        }
    }

    /**
     * Returns false when there is no row or the stored md5 is null. Otherwise it is a
     * case-sensitive String.equals with aMd5, so a null aMd5 also gives false.
     */
    public static boolean isMd5Match(Context context, String aProviderId, String aMd5) {
        Cursor cur = queryProvider(context, aProviderId);
        try {
            if (!cur.moveToFirst()) {
                return false;
            }
            String md5 = CursorUtils.getStringColumn(cur, "provider_md5");
            return md5 != null && md5.equals(aMd5);
        } finally {
            CursorUtils.closeQuietly(cur);
        }
    }

    /**
     * Writes all three columns, so a later isMd5Match with the same md5 returns true for this
     * provider.
     */
    public static void saveProvider(Context context, String aProviderId, String aMd5, String aProviderData) {
        ContentValues values = new ContentValues();
        values.put("provider_id", aProviderId);
        values.put("provider_md5", aMd5);
        values.put("provider_data", aProviderData);

        // Uses the same selection as queryProvider, written inline.
        Cursor c = context.getContentResolver().query(
                BalanceContract.Providers.PROVIDERS_URI,
                null,
                "provider_id= ?",
                new String[]{aProviderId},
                null);

        try {
            if (c.moveToFirst()) { // update
                context.getContentResolver().update(
                        BalanceContract.Providers.PROVIDERS_URI,
                        values,
                        "provider_id= ?",
                        new String[]{aProviderId}
                );
            } else { // insert
                context.getContentResolver().insert(
                        BalanceContract.Providers.PROVIDERS_URI,
                        values);
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }
    }
}
