/*
 * Fetches a mobile account's balance by posting the login and password as a form, then reading the
 * reply as tagged text. update checks the credentials first. It then sends the number field and
 * requires both marker tags in the reply. It reads the text at the balance tag as a ruble amount.
 * Finally it stores the phone number, formatted or as typed, in the account's tariff plan field.
 * It returns 1 on success; rejected or missing credentials raise LoginException.
 */
package com.zalnodor.balance.core.mobile;

import android.content.Context;
import android.text.TextUtils;

import com.zalnodor.balance.core.exception.LoginException;
import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.http.FormBodyBuilder;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.operators.PhoneNumber;
import com.zalnodor.balance.core.util.HtmlParser;
import com.zalnodor.balance.core.util.NumberParser;
import com.zalnodor.balance.core.provider2.AccountProvider;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class ShgsmMobileProvider extends AccountProvider {
    public ShgsmMobileProvider(Context context) {
        super(context);
    }

    @Override
    public final int update() throws Exception {
        OkHttpClient client = getClient();
        Account account = getAccount();
        // An empty login or password fails before any network call is made.
        if (TextUtils.isEmpty(account.getLogin()) || TextUtils.isEmpty(account.getPassword()))
            throw new LoginException();

        FormBodyBuilder formBody = new FormBodyBuilder();
        PhoneNumber phoneNumber = PhoneNumber.parse(account.getLogin());
        // When the login parses, its country, city and subscriber parts are joined with no
        // separators; otherwise the login is sent exactly as typed.
        if (phoneNumber != null) {
            formBody.add(
                    "mobnum",
                    phoneNumber.getCountryCode() +
                            phoneNumber.getCityCode() +
                            phoneNumber.getSubscriberNumber());
        } else {
            formBody.add("mobnum", account.getLogin());
        }
        formBody.add("Password", account.getPassword());

        Request request = new Request.Builder().url("https://web.shgsm.ru/mobilebalance.php").post(formBody.build()).build();
        lastResponse = client.newCall(request).execute().body().string();

        // A reply lacking either tag counts as rejected credentials, not as a parse error.
        if (!lastResponse.contains("<SHGSM>") || !lastResponse.contains("<BALANCE>")) throw new LoginException();

        Account account2 = getAccount();
        String xmlToParse = lastResponse;
        if (TextUtils.isEmpty(xmlToParse)) throw new ParseException();
        // idx is the start of the balance tag, and extractText reads the text that follows from
        // that position.
        int idx = xmlToParse.indexOf("<BALANCE>");
        String temp = HtmlParser.extractText(xmlToParse, idx);

        Amount balanceAmount = new Amount(NumberParser.parseDouble(temp), "р", true);
        addAmount(balanceAmount);

        // The tariff plan field receives the phone number here, not a plan name; a login that does
        // not parse is stored unchanged.
        PhoneNumber phoneNumber2 = PhoneNumber.parse(account2.getLogin());
        if (phoneNumber2 != null) {
            account2.setTariffPlan(phoneNumber2.toString());
        } else {
            account2.setTariffPlan(account2.getLogin());
        }
        return 1;
    }

    @Override
    public final String getAccountType() {
        return "1010";
    }
}
