package com.zalnodor.balance.core.util;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;

public interface ResponseListener {
	void onPayment(Amount amount);
	void onOperation(Rule rule);
	void onAccount(Account account);
	void onAccountError(Account account, String errorMessage);
}
