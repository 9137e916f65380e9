/*
 * Fires when the amount falls to or below the rule's numeric threshold from above it; with
 * threshold 50, 60 then 50 matches, but 50 then 40 does not.
 */
package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;

public final class ThresholdRule extends Rule {
    ThresholdRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Amount balance) {
        try {
            double threshold = getNumericValue();
            return getBalance().getValue() > threshold && balance.getValue() <= threshold;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
