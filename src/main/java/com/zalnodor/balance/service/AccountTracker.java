/*
 * Once per local calendar day, sends one analytics screen event for each active account whose
 * provider id is found in the repository, named by that entry's xml value. The day is recorded in
 * AccountPrefs before anything is sent, so a second run on the same day returns at once.
 * ReportThrottle resets the mark to 0 to allow another send.
 */
package com.zalnodor.balance.service;

import android.content.Context;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.util.AnalyticsTracker;
import com.zalnodor.balance.util.AccountPrefs;

import java.util.Calendar;

/**
 * Reports the providers of the active accounts once a day, as the accounts list does, so that
 * accounts updated in the background are counted too.
 */
final class AccountTracker extends AccountTaskBase {

    AccountTracker(Context context) {
        super(context);
    }

    @Override
    void execute() {
        // Truncates now to local midnight. Any time on a given day maps to 00:00:00.000 of that
        // day, so all runs on one day compare equal.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayMillis = today.getTimeInMillis();
        if (AccountPrefs.getLastSentUsedAccountTime(context) == todayMillis) return;
        // Saved before the loop, so a failure partway through still counts the day as reported.
        AccountPrefs.setLastSentUsedAccountTime(context, todayMillis);
        for (Account account : AccountDao.loadActiveAccounts(context)) {
            RepositoryEntry repository = RepositoryDao.getRepository(context, account.getProviderType());
            // Accounts whose provider id has no repository entry are skipped.
            if (repository != null) {
                AnalyticsTracker.trackScreen(context, repository.getXml());
            }
        }
    }
}
