/*
 * Hosts the sync adapter that the system binds to and reacts to the progress of a repository
 * update. The framework calls onPerformSync on the adapter's worker thread, which hands
 * repositoryCallback to the application's RepositoryUpdater through processRepo. That listener
 * resets two lists in onStart, appends to them on each onResult, and in onComplete saves short
 * lists, may show a notification, records the app version and starts account sync. One SyncAdapter
 * is kept in a static field across service instances and is created under a lock in onCreate.
 */
package com.zalnodor.balance.core.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zalnodor.balance.BalanceApplication;
import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.repository.RepositoryUpdater;
import com.zalnodor.balance.core.repository.UpdateListener;
import com.zalnodor.balance.notification.NotificationHelper;
import com.zalnodor.balance.service.UpdateScheduler;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class RepoDbSyncService extends Service {
    private static final String logTag = RepoDbSyncService.class.getSimpleName();
    /**
     * Guards the lazy creation of the static adapter when more than one service instance runs
     * onCreate.
     */
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter;
    /**
     * Its lists belong to this service instance and are cleared in onStart, so their contents
     * cover a single update run.
     */
    private final UpdateListener repositoryCallback = new UpdateListener() {
        List<String> pendingUpdates = new ArrayList<>();
        List<String> pendingAccounts = new ArrayList<>();

        @Override
        public final void onStart() {
            pendingUpdates.clear();
            pendingAccounts.clear();
        }

        /**
         * Collects the identifiers reported by the repository update
         *
         * @param providerIds List of provider identifiers
         * @param accountIds   List of account identifiers
         */
        @Override
        public final void onResult(final List<String> providerIds, final List<String> accountIds) {
            NotificationHelper.cancelNotification(getApplicationContext());

            if (!providerIds.isEmpty()) {
                pendingUpdates.addAll(providerIds);
            }
            if (!accountIds.isEmpty()) {
                // Account ids are turned into provider types through AccountDao, so
                // pendingAccounts holds provider types, not the ids themselves.
                pendingAccounts.addAll(AccountDao.getProviderTypes(getApplicationContext(), accountIds));
            }
        }

        /**
         * @param updatedCount Number of providers/terminals that were added/updated
         */
        @Override
        public final void onComplete(final int updatedCount) {
            // No updates
            if (updatedCount == 0) {
                NotificationHelper.cancelNotification(getApplicationContext());
            } else {
                // Saved only when the combined size is below 100: with 60 added and 39 updated
                // both lists are stored, while with 60 and 40 nothing is written and the
                // previously stored lists remain.
                if (pendingUpdates.size() + pendingAccounts.size() < 100) { // For now store only "short lists"
                    AccountPrefs.setAddedProviders(getApplicationContext(), pendingUpdates);
                    AccountPrefs.setUpdatedProviders(getApplicationContext(), pendingAccounts);
                }

                // && binds tighter than ||, so the notification shows when there are new providers
                // and new-provider notifications are enabled, or updated providers and update
                // notifications are enabled.
                if (!pendingUpdates.isEmpty() && AppSettings.getInstance(getApplicationContext()).isRepositoryNewNotifications()
                        || !pendingAccounts.isEmpty() && AppSettings.getInstance(getApplicationContext()).isRepositoryUpdateNotifications()) {
                    final String appName = RepoDbSyncService.this.getString(R.string.app_name);
                    final String updateMessage = RepoDbSyncService.this.getString(R.string.repository_updated);
                    NotificationHelper.showUpdateNotification(RepoDbSyncService.this.getApplicationContext(),
                            appName + ": " + updateMessage, appName, updateMessage);
                }

                // remember the app version of the last repository update
                int currentVersion = 0;
                // If the package lookup fails, currentVersion stays 0, which is not stored, so the
                // last saved version is kept.
                try {
                    final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    currentVersion = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                if (currentVersion > 0) {
                    AccountPrefs.setLastRepoUpdateVersion(getApplicationContext(), currentVersion);
                }
            }
            // Runs after every completion, including one with zero updates, but not after onError.
            UpdateScheduler.runAccountSync(getApplicationContext());
        }

        @Override
        public final void onError() {
            NotificationHelper.cancelNotification(getApplicationContext());
        }
    };

    @Override
    public void onCreate() {
        synchronized (lock) {
            // With autoInitialize true, the adapter itself marks the account syncable when a sync
            // request carries SYNC_EXTRAS_INITIALIZE.
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // onCreate runs before onBind in the Service lifecycle, so the static adapter exists by
        // this point.
        return syncAdapter.getSyncAdapterBinder();
    }

    public final RepositoryUpdater getRepository() {
        return ((BalanceApplication) getApplication()).getRepository();
    }

    private final class SyncAdapter extends AbstractThreadedSyncAdapter {

        SyncAdapter(final Context context, final boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public final void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {
            if (getRepository().isUpdating()) {
                Log.d(logTag, ">>> onPerformSync() - already updating!");
            }

            Log.d(logTag, ">>> onPerformSync()");

            // Runs on the sync worker thread; the update's outcome reaches the app through
            // repositoryCallback.
            getRepository().processRepo(RepoDbSyncService.this.getApplicationContext(), repositoryCallback);
        }
    }
}
