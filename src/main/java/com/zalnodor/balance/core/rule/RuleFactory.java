package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Rule;

public final class RuleFactory {
    /**
     * Maps a stored rule id to its class; unknown ids throw IllegalArgumentException.
     */
    public static Rule create(int id) {
        switch (id) {
        case 1:
        case 2:
        case 3:
            return new ComparisonRule(id);
        case 4:
        case 5:
        case 8:
        case 9:
            return new EqualityRule(id);
        case 6:
            return new RangeRule(id);
        case 7:
            return new ThresholdRule(id);
        case 10:
            return new UnreceivedRule(id);
        default:
            throw new IllegalArgumentException();
        }
    }
}
