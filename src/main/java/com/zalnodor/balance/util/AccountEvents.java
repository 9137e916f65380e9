package com.zalnodor.balance.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the open screens that accounts changed.
 */
public final class AccountEvents {

    private AccountEvents() {
    }

    /**
     * The broadcast the account lists and the notifications list reload on.
     */
    public static void notifyChanged(Context context) {
        context.sendBroadcast(new Intent("com.zalnodor.balance.service.UpdateEvent"));
    }

    /**
     * A new account sends the same broadcast as any other change, so receivers cannot tell the two
     * apart.
     */
    public static void onAccountCreated(Context context) {
        notifyChanged(context);
    }

    /**
     * A dialog may be shown only on an activity that is not going away.
     */
    public static boolean canShowDialogs(Activity activity) {
        // A null activity counts as one that cannot show dialogs.
        return activity != null && !activity.isFinishing();
    }
}
