package com.zalnodor.balance.service;

import com.zalnodor.balance.core.model.Account;

/**
 * An account to update out of turn, with the provider command to run for it.
 */
public final class AccountRequest {

    private final Account account;
    private final String path;

    AccountRequest(Account account, String path) {
        this.account = account;
        this.path = path;
    }

    public Account getAccount() {
        return account;
    }

    public String getPath() {
        return path;
    }
}
