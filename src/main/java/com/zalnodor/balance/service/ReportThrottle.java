package com.zalnodor.balance.service;

import android.content.Context;

import com.zalnodor.balance.util.AccountPrefs;

/**
 * The used-accounts report goes out once a day; resetting it lets the next pass send it again.
 */
public final class ReportThrottle {

    private final Context context;

    public ReportThrottle(Context context) {
        this.context = context;
    }

    public void resetReport() {
        // 0 never equals a local midnight of today, so AccountTracker's next run sends the report
        // again.
        AccountPrefs.setLastSentUsedAccountTime(context, 0);
    }
}
