/*
 * Rule that matches when the amount's status changes to 2, provided the rule value parses as a
 * number. describe reports the account and formatted amount with the not-received notification
 * text instead of a difference, since this rule records none.
 */
package com.zalnodor.balance.core.rule;

import android.content.Context;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.view.BalanceFormatter;

public final class UnreceivedRule extends Rule {
    UnreceivedRule(int type) {
        super(type);
    }

    @Override
    public final boolean matches(Amount balance) {
        try {
            // a value that is not a number makes the rule fail
            getNumericValue();
            // The parsed value is discarded; it only validates the rule and plays no part in the
            // status check.
            boolean result = false;
            // Only type 10 can match.
            if (getType() == 10) {
                // Fires once when the status becomes 2; a previous status of 2 suppresses repeats.
                if (getBalance().getStatus() != 2 && balance.getStatus() == 2) {
                    result = true;
                }
            }
            return result;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public final String describe(Context context, Account account, Amount balance) {
        // Unlike ComparisonRule, no signed change or unit is shown, only the not-received label.
        StringBuilder sb = new StringBuilder();
        sb.append(account.getName())
                .append(": ")
                .append(BalanceFormatter.formatBalance(balance))
                .append(" (")
                .append(context.getString(R.string.notification_type_not_received))
                .append(")");
        return sb.toString();
    }

}
