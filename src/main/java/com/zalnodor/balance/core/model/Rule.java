package com.zalnodor.balance.core.model;

import android.content.Context;

import com.zalnodor.balance.view.BalanceFormatter;

/**
 * A notification rule on one balance of an account. The id is the rule type (see RuleFactory);
 * the condition is the balance as it was before the update, matched against the new one.
 */
public abstract class Rule {
    private final int id;          // notification_type
    private int priority;          // _id
    private int maxValue;          // notification_account_id
    private int minValue;          // notification_balance_id
    private int count = 1;         // notification_status: a new rule is active
    private String value;          // notification_condition_1
    private String label;          // notification_condition_2
    private String hint;           // notification_condition_3
    private int sequence;          // notification_action (1 notify, 2 colour)
    private String title;          // notification_action_data_1
    private String suffix;         // notification_action_data_2
    private String prefix;         // notification_action_data_3
    private Amount condition;

    protected Rule(int id) {
        this.id = id;
    }

    public abstract boolean matches(Amount balance);

    /** The notification text for a balance that matched. */
    public String describe(Context context, Account account, Amount balance) {
        return account.getBankName() + ": " + BalanceFormatter.formatBalance(balance);
    }

    /** The first condition as a number; throws NumberFormatException when it is none. */
    public double getNumericValue() {
        if (value == null) {
            throw new NumberFormatException();
        }
        return Double.parseDouble(value);
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Amount getCondition() {
        return condition;
    }

    public void setCondition(Amount condition) {
        this.condition = condition;
    }
}
