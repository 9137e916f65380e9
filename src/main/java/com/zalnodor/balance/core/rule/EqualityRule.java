package com.zalnodor.balance.core.rule;

import com.zalnodor.balance.core.model.Amount;

public final class EqualityRule extends ComparisonRule {
    EqualityRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Amount balance) {
        try {
            // Parsed up front, so a non-numeric value fails every type, including the text
            // comparisons of 8 and 9.
            double v = getNumericValue();
            boolean result = false;
            switch (getType()) {
            case 4:
                // Type 4 matches when the balance is below the value and 5 when above.
                result = v > balance.getValue();
                break;
            case 5:
                result = v < balance.getValue();
                break;
            case 8:
                // 0 compares the numeric value, 1 the text
                if (balance.getType() == 0) {
                    result = v == balance.getValue();
                } else if (balance.getType() == 1) {
                    result = balance.getTextValue().equals(getValue());
                } else {
                    result = false;
                }
                break;
            case 9:
                // Negation of type 8; any balance type other than 0 or 1 still yields false.
                if (balance.getType() == 0) {
                    result = v != balance.getValue();
                } else if (balance.getType() == 1) {
                    result = !balance.getTextValue().equals(getValue());
                } else {
                    result = false;
                }
                break;
            }
            if (result) {
                // Measured from the previous amount, not from the rule value.
                difference = balance.getValue() - getBalance().getValue();
            }
            return result;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
