/*
 * Rules that fire when a new amount differs from, falls below or rises above the rule's stored
 * balance, recording the signed difference for the notification text. Subclasses set the same
 * difference field in their own matches. describe reads that field, so matches must succeed before
 * describe is called.
 */
package com.zalnodor.balance.core.rule;

import android.content.Context;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.view.BalanceFormatter;

public class ComparisonRule extends Rule {
    /**
     * Set only on a match, so a failed match leaves the previous difference in place.
     */
    double difference;

    ComparisonRule(int type) {
        super(type);
    }

    @Override
    public boolean matches(Amount balance) {
        try {
            boolean result = false;
            // Types 1, 2 and 3 mean changed, decreased and increased relative to the previous
            // amount; other types never match.
            switch (getType()) {
                case 1:
                    result = getBalance().getValue() != balance.getValue();
                    break;
                case 2:
                    result = getBalance().getValue() > balance.getValue();
                    break;
                case 3:
                    result = getBalance().getValue() < balance.getValue();
                    break;
            }
            if (result) {
                // Example: stored 100 and new 80 under type 2 give a difference of -20.
                difference = balance.getValue() - getBalance().getValue();
            }
            return result;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public final String describe(Context context, Account account, Amount balance) {
        StringBuilder sb = new StringBuilder();
        // Output is the account name, the formatted balance, then the signed change and unit in
        // parentheses.
        sb.append(account.getName()).append(": ").append(BalanceFormatter.formatBalance(balance)).append(" (")
                .append(BalanceFormatter.formatDelta(difference, balance.isFractional())).append(" ").append(balance.getUnit())
                .append(")");
        return sb.toString();
    }
}
