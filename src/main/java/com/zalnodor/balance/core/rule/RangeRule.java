/*
 * Matches when the new amount lies strictly between the first two numbers found in the rule value,
 * recording the difference as its parent does.
 */
package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Amount;

import java.util.ArrayList;

public final class RangeRule extends ComparisonRule {
    public RangeRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Amount balance) {
        boolean result = false;
        if (getValue() != null) {
            // Example: "10-50" splits into 10 and 50, so 30 matches and 10 does not. A decimal
            // point or minus sign also splits, so "1.5" yields 1 and 5.
            String[] values = getValue().split("\\D+");
            ArrayList<Double> valsD = new ArrayList<Double>();
            for (String s : values) {
                try {
                    valsD.add(Double.parseDouble(s));
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
            if (valsD.size() < 2) {
                return false;
            }
            result = valsD.get(0) < balance.getValue() && balance.getValue() < valsD.get(1);
            if (result) {
                difference = balance.getValue() - getBalance().getValue();
            }
        }
        return result;
    }

}
