package com.zalnodor.balance.service;

import com.zalnodor.balance.core.model.Account;

/**
 * An account to update out of turn, with the provider command to run for it.
 */
public final class AccountRequest {

    private final Account account;
    private final String command;

    /**
     * Package-private: only UpdateScheduler's runExternalCommand builds one.
     */
    AccountRequest(Account account, String command) {
        this.account = account;
        this.command = command;
    }

    public Account getAccount() {
        return account;
    }

    public String getCommand() {
        return command;
    }
}
