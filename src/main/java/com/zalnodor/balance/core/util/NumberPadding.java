package com.zalnodor.balance.core.util;

/**
 * Number helpers for dates and times shown to the user.
 */
public final class NumberPadding {
    /** Day number of 1970-01-01 counted from 1899-12-30. */
    private static final long EPOCH_DAY = 25569;
    private static final long DAY_MILLIS = 86400000L;

    private NumberPadding() {
    }

    /** Milliseconds since 1970 of a day number counted from 1899-12-30. */
    public static long toExpiryMillis(long dayNumber) {
        // Day 25570 gives 86400000, midnight of 1970-01-02 UTC. Days before 25569 give negative
        // millis.
        return (dayNumber - EPOCH_DAY) * DAY_MILLIS;
    }

    /** Two digits, with a leading zero under 10: 5 gives "05". */
    public static String pad(int value) {
        // Negative values and values of 10 or more come back unpadded, e.g. -5 gives "-5".
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }
}
