/*
 * Logs into an internet account page with a KOI8-R encoded form and reads the tariff plan, budget
 * and remaining traffic from labelled spans. update checks the credentials and posts login and
 * passwd. A logout link in the reply counts as a successful login, and the page is then handed to
 * parseFromTable. Each label search in parseFromTable starts from the previous span, so the values
 * are read in page order. Any missing label raises ParseException.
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

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class VpnBnProvider extends AccountProvider {

    public VpnBnProvider(Context context) {
        super(context);
    }

    @Override
    public final int update() throws Exception {
        OkHttpClient client = getClient();
        Account account = getAccount();
        if (TextUtils.isEmpty(account.getLogin()) || TextUtils.isEmpty(account.getPassword()))
            throw new LoginException();
        Map<String, String> headers = new HashMap();
        headers.put("login", account.getLogin());
        headers.put("passwd", account.getPassword());

        FormBodyBuilder formBody = new FormBodyBuilder("KOI8-R");
        formBody.add("login", new Token(account.getLogin(), false));
        formBody.add("passwd", new Token(account.getPassword(), false));
        Request request = new Request.Builder().url("http://vpn.bn.by").post(formBody.build()).build();
        lastResponse = client.newCall(request).execute().body().string();

        // Without the logout link the login is treated as rejected, and parsing is never
        // attempted.
        if (!lastResponse.contains("mode=logout")) throw new LoginException();

        parseFromTable(getAccount(), lastResponse);

        return 1;
    }

    @Override
    public final String getAccountType() {
        return "14";
    }


    // Парсим данные со страницы
    private void parseFromTable(Account account, String html) throws ParseException {
        // Each value is the text of the first span that follows its label.
        int idx = html.indexOf("<label>Тарифный план");
        if (idx == -1) throw new ParseException();
        int spanIdx = html.indexOf("<span", idx);

        String plan = HtmlParser.extractText(html, spanIdx);
        // The plan text is cut at the first "+" found after index 1, so "Base+TV" becomes "Base";
        // a "+" at index 0 or 1 leaves the text unchanged.
        if (plan != null && plan.indexOf("+") > 1)
            plan = plan.substring(0, plan.indexOf("+"));
        account.setTariffPlan(plan);

        // Starting the search at the previous span means a budget label placed before the tariff
        // plan would not be found.
        idx = html.indexOf("<label>Бюджет", spanIdx);
        if (idx == -1) throw new ParseException();
        spanIdx = html.indexOf("<span", idx);

        String balance = HtmlParser.extractText(html, spanIdx);
        // The budget is integer-divided by 100, so 4550 gives 45.
        Amount sumAmount = new Amount(NumberParser.parseSignedInt(balance) / 100);
        addAmount(sumAmount);

        idx = html.indexOf("<label>Остаток трафика", spanIdx);
        if (idx == -1) throw new ParseException();

        String traffic = HtmlParser.extractText(html, html.indexOf("<span", idx));

        // Remaining traffic is integer-divided by 1000 before being stored in Mb, so 2500 gives 2.
        Amount trafficAmount = new Amount(NumberParser.parseSignedInt(traffic) / 1000, "Mb", true);
        addAmount(trafficAmount);
    }
}
