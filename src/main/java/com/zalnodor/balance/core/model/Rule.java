package com.zalnodor.balance.core.model;

import android.content.Context;

import com.zalnodor.balance.view.BalanceFormatter;

/**
 * A notification rule on one balance of an account. The type picks the rule's check (see RuleFactory);
 * the balance held is the linked one as it was before the update, matched against the new one.
 */
public abstract class Rule {
    /**
     * Fixed by the subclass at construction and never changed afterwards.
     */
    private final int type;
    private int rowId;
    private int accountId;
    private int balanceId;
    private int status = 1;        // a new rule is active
    private String value;          // notification_condition_1
    private String condition2;
    private String condition3;
    private int action;            // 1 notify, 2 colour
    private String actionData1;
    private String actionData2;
    private String actionData3;
    /**
     * The balance from before the update, which a subclass can compare with the new one passed to
     * matches.
     */
    private Amount balance;

    protected Rule(int type) {
        this.type = type;
    }

    /**
     * Called with the balance as it is after the update.
     */
    public abstract boolean matches(Amount balance);

    /** The notification text for a balance that matched. */
    public String describe(Context context, Account account, Amount balance) {
        // The default text is the account name, a colon and the formatted balance. Subclasses may
        // supply their own text.
        return account.getName() + ": " + BalanceFormatter.formatBalance(balance);
    }

    /** The first condition as a number; throws NumberFormatException when it is none. */
    public double getNumericValue() {
        // A missing value also throws NumberFormatException, so callers catch a single type.
        // Double.parseDouble(null) would throw NullPointerException instead.
        if (value == null) {
            throw new NumberFormatException();
        }
        // Text such as " 12.5 " gives 12.5, since surrounding spaces are trimmed. Any other
        // non-numeric text throws NumberFormatException.
        return Double.parseDouble(value);
    }

    public int getType() {
        return type;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(int balanceId) {
        this.balanceId = balanceId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCondition2() {
        return condition2;
    }

    public void setCondition2(String condition2) {
        this.condition2 = condition2;
    }

    public String getCondition3() {
        return condition3;
    }

    public void setCondition3(String condition3) {
        this.condition3 = condition3;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getActionData1() {
        return actionData1;
    }

    public void setActionData1(String actionData1) {
        this.actionData1 = actionData1;
    }

    public String getActionData2() {
        return actionData2;
    }

    public void setActionData2(String actionData2) {
        this.actionData2 = actionData2;
    }

    public String getActionData3() {
        return actionData3;
    }

    public void setActionData3(String actionData3) {
        this.actionData3 = actionData3;
    }

    public Amount getBalance() {
        return balance;
    }

    public void setBalance(Amount balance) {
        this.balance = balance;
    }
}
