package com.zalnodor.balance.service;

import android.content.Context;

/**
 * A unit of background work on the accounts, run on BackgroundExecutor.
 */
public abstract class AccountTaskBase implements Runnable {

    protected final Context context;

    protected AccountTaskBase(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        execute();
    }

    /**
     * Package-private, so only classes in this package can implement a task.
     */
    abstract void execute();
}
