/*
 * Registers the app's single sync account with AccountManager and issues sync requests for the
 * "com.zalnodor.balance.BalanceProvider" authority. createAccount adds the account and marks it
 * syncable with automatic sync. requestSync and schedulePeriodicSync find the account again
 * through getAccount, looking it up by the same type string used at creation, so they act on
 * whatever account of that type is registered. hasAccount uses that type lookup as well.
 */
package com.zalnodor.balance.core.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zalnodor.balance.R;
import com.zalnodor.balance.notification.NotificationHelper;

public class AccountSync {
    private static final String logTag = "com.example.balance.core.sync.a";

    /**
     * Returns a Bundle holding either KEY_ERROR_MESSAGE or the account name, type and extra keys;
     * being static synchronized, two concurrent calls through this class cannot both pass the
     * hasAccount check and add the account twice.
     */
    public static synchronized Bundle createAccount(final Context context) {
        final Bundle resultBundle = new Bundle();
        // When any account of this type exists, the result carries only the error message and sync
        // settings are left untouched.
        if (hasAccount(context)) {
            resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Account is already added");
            return resultBundle;
        }

        final String appName = context.getString(R.string.app_name);

        resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, appName);
        resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.zalnodor.balance");
        resultBundle.putString("MultipleLogin", "false");
        resultBundle.putString("com.example.balance.account.user_id", appName);

        // A single synchronization account is enough
        final Account account = new Account(appName, "com.zalnodor.balance");
        final AccountManager accountManager = AccountManager.get(context);

        // The result bundle doubles as the account's userdata; addAccountExplicitly returns false
        // when the account cannot be added, and on success the user id is also written explicitly
        // with setUserData.
        final boolean accountCreated = AccountManager.get(context).addAccountExplicitly(account, null, resultBundle);
        if (accountCreated) {
            accountManager.setUserData(account, "com.example.balance.account.user_id", appName);
        } else {
            // Clearing first leaves the caller a bundle with only the error key, without the name
            // and type put above.
            resultBundle.clear();
            resultBundle.putString(AccountManager.KEY_ERROR_MESSAGE, "Can't add the account");
        }

        // A syncable value of 1 enables the account for this authority, and automatic sync lets
        // the system start syncs on its own triggers.
        ContentResolver.setIsSyncable(account, "com.zalnodor.balance.BalanceProvider", 1);
        ContentResolver.setSyncAutomatically(account, "com.zalnodor.balance.BalanceProvider", true);

        return resultBundle;
    }

    /**
     * @param context application context
     * @return true, if account is already created
     */
    public static boolean hasAccount(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accountsList = accountManager.getAccountsByType("com.zalnodor.balance");
        return accountsList.length != 0;
    }

    private static Account getAccount(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accountsList = accountManager.getAccountsByType("com.zalnodor.balance");
        // Returns the first account of the type, or null when none is registered.
        if (accountsList.length > 0) {
            return accountsList[0];
        }
        return null;
    }

    /**
     * Request to update repository
     *
     * @param context application context
     * @param notify  if true, a notification will be shown
     */
    public static void requestSync(final Context context, final boolean notify) {
        if (notify) {
            final String appName = context.getString(R.string.app_name);
            final String updateMessage = context.getString(R.string.repository_update);
            NotificationHelper.showNotification(context, appName + ": " + updateMessage, appName, updateMessage);
        }

        final Bundle params = new Bundle();
        // MANUAL makes the framework run the sync despite auto-sync settings and backoff, and
        // EXPEDITED puts it at the front of the queue.
        params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getAccount(context), "com.zalnodor.balance.BalanceProvider", params);
    }


    /**
     * Schedules periodic updates of repository every 12 hours
     *
     * @param context application context
     */
    public static void schedulePeriodicSync(final Context context) {
        Log.d(logTag, "Account scheduled");
        final Bundle params = new Bundle();

        // The period is in seconds: 60 * 60 * 12 = 43200, computed in long; re-adding with the
        // same account, authority and empty extras updates the existing periodic sync instead of
        // adding a second one.
        ContentResolver.addPeriodicSync(getAccount(context), "com.zalnodor.balance.BalanceProvider", params, 60l * 60l * 12l);
    }
}
