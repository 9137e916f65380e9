package com.zalnodor.balance.core.sync;

import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.repository.RepositoryParser;
import com.zalnodor.balance.core.util.CursorUtils;

import java.io.InputStream;

/**
 * Keeps the provider repository filled: from the app's assets when the database is empty, then
 * from the repository server through the sync adapter (RepoDbSyncService).
 */
public final class RepositorySync {
    private static final String TAG = "RepositorySync";

    /**
     * Counts only top-level rows, so child entries alone do not make it filled.
     */
    public static boolean isRepositoryFilled(Context context) {
        return CursorUtils.queryIntValue(context, BalanceContract.Repository.REPOSITORY_URI, "count(*)",
                "repository_parent_id IS NULL") > 0;
    }

    /**
     * Writes the entries of assets/repository.xml, in the repository server's format, into the
     * repository table.
     */
    public static void fillRepository(Context context) {
        try {
            InputStream stream = context.getAssets().open("repository.xml");
            try {
                for (RepositoryEntry item : RepositoryParser.parseStream(stream)) {
                    // Asset entries that name no type are stored as xml entries.
                    if (item.getType() == null) {
                        item.setType(RepositoryEntry.Location.xml);
                    }
                    RepositoryDao.insert(context, item);
                }
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "fillRepository", e);
        }
    }

    /**
     * Makes sure the sync account exists and syncs every 12 hours, then asks for an update now;
     * a forced update shows its progress in a notification.
     */
    public static void updateRepository(Context context, boolean force) {
        // The account and its 12-hour schedule are set up only once. Later calls only request a
        // sync.
        if (!AccountSync.hasAccount(context)) {
            AccountSync.createAccount(context);
            AccountSync.schedulePeriodicSync(context);
        }
        AccountSync.requestSync(context, force);
    }

    /**
     * A non-forced sync, so no progress notification is shown.
     */
    public static void requestSync(Context context) {
        AccountSync.requestSync(context, false);
    }
}
