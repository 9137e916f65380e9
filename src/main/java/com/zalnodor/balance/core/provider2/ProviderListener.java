/*
 * Callbacks fired by AccountProvider after each refresh and for each committed child account.
 */
package com.zalnodor.balance.core.provider2;

import com.zalnodor.balance.core.model.Account;

public interface ProviderListener {

    void onProviderUpdated(AccountProvider provider);
    void onAccountUpdated(Account account);
}
