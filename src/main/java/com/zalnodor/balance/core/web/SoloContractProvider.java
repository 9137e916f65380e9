/*
 * Logs into an ASP.NET web-forms contract portal and reads either a money balance or traffic
 * usage, depending on the contract role. update first fetches the login page and copies its hidden
 * __VIEWSTATE and __EVENTVALIDATION values into the form. It then posts the form once per
 * candidate role until a reply lacks the access-denied text. The role that worked is saved in the
 * account extras under "ROLE", so later updates try only that role. Roles 1 and 2 read a saldo
 * label; role 3 reads the package size and usage totals from a statistics page.
 */
package com.zalnodor.balance.core.web;

import android.content.Context;
import android.text.TextUtils;

import com.zalnodor.balance.core.exception.LoginException;
import com.zalnodor.balance.core.exception.ParseException;
import com.zalnodor.balance.core.http.FormBodyBuilder;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Token;
import com.zalnodor.balance.core.util.HtmlParser;
import com.zalnodor.balance.core.util.NumberParser;
import com.zalnodor.balance.core.provider2.AccountProvider;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class SoloContractProvider extends AccountProvider {
    private static final String[] roles = {"1", "2", "3"};

    public SoloContractProvider(Context context) {
        super(context);
    }

    public static String getSiteUrl() {
        return "http://solo.by";
    }

    @Override
    public final int update() throws Exception {
        OkHttpClient client = getClient();
        Account account = getAccount();

        // Какой тип договора определен для аккаунта
        String role = (String) account.getExtras().get("ROLE");

        // With no stored role, all three roles are tried in the order "1", "2", "3".
        String[] roles = TextUtils.isEmpty(role) ? SoloContractProvider.roles : new String[]{role};
        
        if (TextUtils.isEmpty(account.getLogin()) || TextUtils.isEmpty(account.getPassword()))
            throw new LoginException();

        Request request = new Request.Builder().url("https://contract.solo.by/main.aspx").get().build();

        // Получаем авторизационную страницу
        lastResponse = client.newCall(request).execute().body().string();

        FormBodyBuilder formBodyBuilder = new FormBodyBuilder();
        formBodyBuilder.add("ebLogin", new Token(account.getLogin()));
        // Dashes are removed from the password before sending, so "12-34" is sent as "1234".
        formBodyBuilder.add("ebPasswd", new Token(account.getPassword().replace("-", "")));
        formBodyBuilder.add("ebFind", new Token(""));
        // The .x and .y fields are the click coordinates a web form posts for an image submit
        // button, which is how the logon button is triggered.
        formBodyBuilder.add("bnLogon.x", new Token("42"));
        formBodyBuilder.add("bnLogon.y", new Token("6"));
        formBodyBuilder.add("__LASTFOCUS", new Token(""));
        formBodyBuilder.add("__EVENTTARGET", new Token(""));
        formBodyBuilder.add("__EVENTARGUMENT", new Token(""));

        // The hidden input is cut from its start through the next "/>" inclusive, and its value
        // attribute is taken. A missing input means an unexpected page, which raises
        // ParseException.
        int idx = lastResponse.indexOf("<input type=\"hidden\" name=\"__VIEWSTATE");
        if (idx == -1) throw new ParseException();
        String tempTag = lastResponse.substring(idx, lastResponse.indexOf("/>", idx) + 2);
        Map attributes = HtmlParser.parseAttributes(tempTag);
        String viewState = (String) attributes.get("value");
        formBodyBuilder.add("__VIEWSTATE", new Token(viewState));

        idx = lastResponse.indexOf("<input type=\"hidden\" name=\"__EVENTVALIDATION");
        if (idx == -1) throw new ParseException();
        tempTag = lastResponse.substring(idx, lastResponse.indexOf("/>", idx) + 2);
        attributes = HtmlParser.parseAttributes(tempTag);
        String validation = (String) attributes.get("value");
        formBodyBuilder.add("__EVENTVALIDATION", new Token(validation));

        boolean loggedIn = false;

        // Перебираем все возможные роли
        for (String r : roles) {
            // Every attempt reuses the hidden values from the single login page fetch, together
            // with the candidate role.
            formBodyBuilder.add("ddlRole", new Token(r));

            Request roleRequest = new Request.Builder().url("https://contract.solo.by/main.aspx")
                    .post(formBodyBuilder.build())
                    .build();

            lastResponse = client.newCall(roleRequest).execute().body().string();

            // A denied reply moves on to the next role; the first reply without the denial text
            // counts as logged in and stops the loop.
            if (lastResponse.contains("Доступ запрещен")) continue;

            loggedIn = true;
            account.putExtra("ROLE", r);
            break;
        }

        // Reached only when every candidate role was denied.
        if (!loggedIn) throw new LoginException(); // Логин не удался

        // В зависимости от роли, парсим разные данные
        switch (Integer.valueOf((String) getAccount().getExtras().get("ROLE"))) {
            case 1:
            case 2: {
                request = new Request.Builder().url("https://contract.solo.by/control/account.aspx?menu$ctl09=1").get().build();
                lastResponse = client.newCall(request).execute().body().string();

                idx = lastResponse.indexOf("ctl00_contents_state_lblSaldo");
                if (idx == -1) throw new ParseException();

                // Получаем данные
                String balances = HtmlParser.extractText(lastResponse, idx);
                // The saldo is integer-divided by 100, so 12345 becomes 123 and -150 becomes -1;
                // the remainder is dropped.
                int balanceValue = NumberParser.parseSignedInt(balances) / 100;
                Amount balance = new Amount(balanceValue);
                addAmount(balance);
                break;
            }
            case 3:
                request = new Request.Builder().url("https://contract.solo.by/control/planstat.aspx?menu$ctl17=1").get().build();
                lastResponse = client.newCall(request).execute().body().string();

                idx = lastResponse.indexOf("Объем пакета");
                if (idx == -1) throw new ParseException();
                // The package size is read from 30 characters past the start of its label.
                int maximum = NumberParser.parseSignedInt(HtmlParser.extractText(lastResponse, idx + 30));

                // After the "Итого" header, the next two right-aligned header cells are summed and
                // divided by 1024. For example, 1024 and 2048 give 3.0.
                idx = lastResponse.indexOf("Итого</th>");
                if (idx == -1) throw new ParseException();
                idx = lastResponse.indexOf("<th align=\"right\">", idx + 1);
                double full = (double) NumberParser.parseSignedInt(HtmlParser.extractText(lastResponse, idx));
                idx = lastResponse.indexOf("<th align=\"right\">", idx + 1);
                full = (full + (double) NumberParser.parseSignedInt(HtmlParser.extractText(lastResponse, idx))) / 1024;

                Amount trafficAmount = new Amount(full, "Mb");
                addAmount(trafficAmount);

                // The second amount is the package size minus the computed usage, so 100 and 3.0
                // give 97.0.
                Amount maxAmount = new Amount(maximum - full, "Mb");
                addAmount(maxAmount);
                break;
            default:
                break;
        }

        return 1;
    }

    @Override
    public final String getAccountType() {
        return "11";
    }
}
