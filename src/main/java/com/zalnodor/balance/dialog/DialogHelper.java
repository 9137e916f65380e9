/*
 * Shows DialogFragments by tag so that a dialog already showing under the same tag is dismissed
 * first, and can dismiss an activity's current dialog. A null tag becomes "dialog" in both paths
 * via firstNonNull, so dismissCurrent closes what show placed under a null tag.
 */
package com.zalnodor.balance.dialog;

import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnodor.balance.core.util.AppUtils;

public final class DialogHelper {
    public static void show(FragmentManager manager, DialogFragment dialog,
            @Nullable String tag) {
        try {
            // Pending transactions are run first so a dialog added just before can be found by
            // tag; an IllegalStateException here is ignored and showing goes on.
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // ignored
        }
        FragmentTransaction ft = manager.beginTransaction();
        dismissByTag(manager, tag);
        dialog.show(ft, AppUtils.firstNonNull(new String[]{tag, "dialog"}));
    }


    public static void dismissCurrent(@Nullable FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        dismissByTag(manager, null);
    }

    private static void dismissByTag(FragmentManager manager, @Nullable String tag) {
        Fragment currentDialog = manager.findFragmentByTag(AppUtils.firstNonNull(new String[]{tag, "dialog"}));
        if (currentDialog instanceof DialogFragment) {
            ((DialogFragment) currentDialog).dismiss();
        }
    }
}
