/*
 * Writes one repo catalog row keyed by repo_id. It inserts when no row exists and updates only
 * when the incoming md5 is missing or differs from the stored one. The result is 1 for an insert,
 * 2 for an update, and 0 when the row was left unchanged.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract.RepoCatalog;
import com.zalnodor.balance.core.util.CursorUtils;

public final class RepoWriter {

    public static int write(Context context, String repoId, ContentValues values) {
        Cursor cursor = context.getContentResolver().query(RepoCatalog.REPO_CATALOG_URI, null, "repo_id= ?", new String[] {
            repoId
        }, null);
        try {
            if (cursor.moveToFirst()) {
                // A null incoming md5 always forces the update, so only a matching non-null md5
                // skips the write.
                if (values.get("md5") == null || !values.get("md5").equals(CursorUtils.getStringColumn(cursor, "md5"))) {
                    context.getContentResolver().update(RepoCatalog.REPO_CATALOG_URI, values, "repo_id= ?", new String[] {
                        repoId
                    });
                    return 2;
                }
            } else {
                context.getContentResolver().insert(RepoCatalog.REPO_CATALOG_URI, values);
                return 1;
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return 0;
    }
}
