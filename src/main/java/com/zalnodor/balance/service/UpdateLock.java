package com.zalnodor.balance.service;

/**
 * Set while a provider runs, so that only one account is updated at a time.
 */
public final class UpdateLock {

    /**
     * volatile, so a change made on one thread is seen by all others.
     */
    private static volatile boolean locked;

    private UpdateLock() {
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void lock() {
        locked = true;
    }

    public static void unlock() {
        locked = false;
    }
}
