/*
 * Declares four callbacks: the start of an account with a group name, an Amount, a Rule, and the
 * account's end.
 */
package com.zalnodor.balance.core.util;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;

public interface ImportListener {
	void onBalance(Amount amount);
	void onNotification(Rule rule);
	void onAccountEnd(Account account);
	void onAccountStart(Account account, String group);
}
