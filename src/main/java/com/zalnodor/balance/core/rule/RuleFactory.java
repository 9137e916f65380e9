/*
 * Creates rule instances by type. Types 1 to 3 compare with the previous amount, 4, 5, 8 and 9
 * with a fixed value, 6 with a range, 7 with a threshold crossing, and 10 with a status change.
 */
package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Rule;

public final class RuleFactory {
    /**
     * Maps a stored rule type to its class; unknown types throw IllegalArgumentException.
     */
    public static Rule create(int type) {
        switch (type) {
        case 1:
        case 2:
        case 3:
            return new ComparisonRule(type);
        case 4:
        case 5:
        case 8:
        case 9:
            return new EqualityRule(type);
        case 6:
            return new RangeRule(type);
        case 7:
            return new ThresholdRule(type);
        case 10:
            return new UnreceivedRule(type);
        default:
            throw new IllegalArgumentException();
        }
    }
}
