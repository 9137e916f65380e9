package com.zalnodor.balance.service;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The one background thread that account updates, provider downloads and notifications run on,
 * in the order they are queued.
 */
public final class BackgroundExecutor {

    /**
     * A single thread: a long task delays every task queued after it.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();

    private BackgroundExecutor() {
    }
}
