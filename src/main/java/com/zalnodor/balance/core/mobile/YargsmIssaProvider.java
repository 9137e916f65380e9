/*
 * Logs into a subscriber self-service site, reads its balance table and then logs out, with every
 * request going through the same client from getClient. update validates the credentials and posts
 * action, phone and password. A link to the balance page in the reply counts as a successful
 * login. loadBalanceTable then maps table rows to a tariff plan and to amounts in rubles, SMS and
 * minutes. The logout request runs only after the table has been read; an exception earlier in
 * update skips it.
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

public final class YargsmIssaProvider extends AccountProvider {

    public YargsmIssaProvider(Context context) {
        super(context);
    }

    @Override
    public final int update() throws Exception {
        OkHttpClient client = getClient();
        Account account = getAccount();
        if (TextUtils.isEmpty(account.getLogin()) || TextUtils.isEmpty(account.getPassword()))
            throw new LoginException();

        FormBodyBuilder formBody = new FormBodyBuilder();

        PhoneNumber phoneNumber = PhoneNumber.parse(account.getLogin());
        formBody.add("action", "l");
        if (phoneNumber != null) {
            // The phone is sent as country, city and subscriber parts joined together when the
            // login parses, and as the raw login otherwise.
            formBody.add("phone", phoneNumber.getCountryCode() +
                    phoneNumber.getCityCode() +
                    phoneNumber.getSubscriberNumber());
        } else {
            formBody.add("phone", account.getLogin());
        }
        formBody.add("password", account.getPassword());

        Request request = new Request.Builder().url("https://www.yargsm.ru/issa//login.php").post(formBody.build()).build();
        lastResponse = client.newCall(request).execute().body().string();

        // indexOf gives -1 when the link is absent; the check i > 0 also treats a match at
        // position 0 as failure.
        int i = lastResponse.indexOf("balance.php");
        if (i > 0) {
            loadBalanceTable(getAccount(), client);
        } else throw new LoginException();

        // The logout reply overwrites lastResponse, so the balance page is no longer held after
        // update returns.
        request = new Request.Builder().url("https://www.yargsm.ru/issa//logout.php").get().build();
        lastResponse = client.newCall(request).execute().body().string();
        return 1;
    }

    /**
     * Fetches the balance page and parses the first table found. It walks the rows from index 1,
     * so row 0 is taken as a header. Cell 0 of each row is the label and cell 1 is the value.
     */
    private void loadBalanceTable(Account account, OkHttpClient client) throws Exception {
        Request request = new Request.Builder().url("https://www.yargsm.ru/issa/balance.php").get().build();
        lastResponse = client.newCall(request).execute().body().string();

        if (TextUtils.isEmpty(lastResponse)) throw new ParseException();
        int idx = lastResponse.indexOf("<table");

        // With no table, or one starting at position 0, the method returns without adding anything
        // and without an error.
        if (idx > 0) {
            String[][] balanceTable = HtmlParser.parseTable(lastResponse, idx);
            // A table with only the header row yields no amounts.
            if (balanceTable.length <= 1) return;

            for (int i = 1; i < balanceTable.length; i++) {
                try {
                    String[] tableRow = balanceTable[i];
                    // Rows with fewer than two cells are skipped rather than failing the whole
                    // table.
                    if (tableRow.length < 2) continue;

                    String rubles = tableRow[1];
                    // Labels are matched by substring in this order, so a label containing several
                    // keywords takes the first matching branch.
                    if (tableRow[0].contains("Тарифный")) {
                        account.setTariffPlan(rubles);
                        continue;
                    }

                    if (tableRow[0].contains("Баланс")) {
                        Amount balance = new Amount(NumberParser.parseDouble(rubles), "р", true);
                        addAmount(balance);
                        continue;
                    }

                    // The spent amount uses the same unit and flag as the balance, so the two
                    // differ only in the order they are added.
                    if (tableRow[0].contains("Потрачено")) {
                        Amount spended = new Amount(NumberParser.parseDouble(rubles), "р", true);
                        addAmount(spended);
                        continue;
                    }

                    // SMS and minute counts are parsed as integers, so a cell of "25" becomes 25
                    // sms.
                    if (tableRow[0].contains("SMS")) {
                        int amount = NumberParser.parseInt(rubles);
                        Amount balance = new Amount(amount, "sms");
                        addAmount(balance);
                        continue;
                    }
                    if (tableRow[0].contains("Время")) {
                        int amount = NumberParser.parseInt(rubles);
                        Amount balance = new Amount(amount, "мин");
                        addAmount(balance);
                    }
                } catch (ParseException e) {
                    break;
                }
            }
        }
    }

    @Override
    public final String getAccountType() {
        return "1019";
    }
}
