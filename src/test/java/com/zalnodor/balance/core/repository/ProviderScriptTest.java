/*
 * Runs XML provider scripts end to end against the mock server held by UpdateTestSupport and
 * checks what AccountDao then loads. Each test sets the script and the page on the rule, creates
 * an account, calls refresh on its provider and reloads the account. The server answers the script
 * fetch first, so tests that inspect requests discard that first one. The scenarios are a form
 * login with searches, a failed login detected by page text and by HTTP 401, number formatting in
 * vars, and a form whose HTML is cut off.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;

import com.zalnodor.balance.R;
import com.zalnodor.balance.UpdateTestSupport;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * A downloaded provider script logs in, reads a balance, plan and property, and the update is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderScriptTest {

    /**
     * One required POST login. Its searches, in order, raise exception.login on a wrong-password
     * page, read a required BYN balance and an optional date, and take the text between Plan: and
     * the closing p tag with offset 5, which gives 120 for the page below. The last search puts
     * the contract number into a var, and the property then saves it.
     */
    private static final String SCRIPT = "<provider url=\"%s\">"
            + "<request url=\"${provider.url}login\" type=\"POST\" required=\"true\">"
            + "<param name=\"login\" value=\"${account.login}\"/>"
            + "<param name=\"pass\" value=\"${account.password}\"/>"
            + "<search regex=\"Wrong password\"><exception value=\"exception.login\"/></search>"
            + "<search regex=\"Balance: ([0-9.]+)\" group=\"1\" required=\"true\"><balance units=\"BYN\" name=\"Main\"/></search>"
            + "<search regex=\"Until ([0-9-]+)\" group=\"1\"><balance type=\"date\" name=\"Until\"/></search>"
            + "<search start=\"Plan:\" end=\"&lt;/p&gt;\" offset=\"5\"><plan/></search>"
            + "<search regex=\"Contract (\\d+)\" group=\"1\" var=\"contract\"/>"
            + "<property name=\"contract\" value=\"${var.contract}\"/>"
            + "</request></provider>";

    @Rule
    public final UpdateTestSupport provider = new UpdateTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Updates an account on the script while the login page answers with this page. */
    private Account update(String loginPage) throws Exception {
        return update(SCRIPT, loginPage);
    }

    /**
     * Script and page must be set before refresh, which is the call that fetches both from the
     * server. The account is then reloaded from the database, so the assertions see what was
     * stored.
     */
    private Account update(String script, String loginPage) throws Exception {
        provider.script = script;
        provider.page = loginPage;
        int id = provider.account("Mine", 3);
        provider.provider(id).refresh();
        return AccountDao.loadAccount(context, id);
    }

    @Test
    public void scriptSavesBalancePlanAndProperty() throws Exception {
        Account account = update("<p>Balance: 12.50 BYN</p><p>Until 2030-01-31</p><p>Plan: 120</p><p>Contract 4711</p>");

        provider.server.takeRequest(); // the script
        // The body shows ${account.login} and ${account.password} replaced by the account's
        // credentials, in param order.
        assertEquals("login=user&pass=secret", provider.server.takeRequest().getBody().readUtf8());
        // Status 1 follows a successful update; the error tests expect 100 together with an error
        // message.
        assertEquals(1, account.getStatus());
        // Two items, not four: the plan goes to the tariff plan and the contract goes to the
        // extras, not to the balance list.
        assertEquals(2, account.getItems().size());
        Amount balance = account.getItems().get(0);
        assertEquals(12.5, balance.getValue(), 0.001);
        assertEquals("BYN", balance.getUnit());
        assertEquals("Main", balance.getLabel());
        // A balance of type date keeps the matched text as it is, read through getTextValue.
        assertEquals("2030-01-31", account.getItems().get(1).getTextValue());
        assertEquals("120", account.getTariffPlan());
        assertEquals("4711", account.getExtras().get("contract"));
    }

    @Test
    public void wrongPasswordEndsInLoginError() throws Exception {
        Account account = update("<p>Wrong password</p>");

        // The exception.login search turns this page into status 100 with the app's
        // authorization_error text, and no items are saved.
        assertEquals(100, account.getStatus());
        assertEquals(context.getString(R.string.authorization_error), account.getErrorMessage());
        assertEquals(0, account.getItems().size());
    }

    @Test
    public void refusedBasicAuthEndsInLoginError() throws Exception {
        // With the response code set to 401, the auto-auth request goes out first without
        // credentials and once more with a Basic header, as the three recorded requests show. The
        // second refusal ends in the login error.
        provider.code = 401;
        Account account = update("<provider url=\"%s\"><request url=\"${provider.url}private\" auth=\"auto\" required=\"true\"/></provider>",
                "Unauthorized");

        provider.server.takeRequest(); // the script
        provider.server.takeRequest(); // without credentials
        assertEquals("Basic dXNlcjpzZWNyZXQ=", provider.server.takeRequest().getHeader("Authorization"));
        // Exactly three requests: there is no further retry after the request with credentials is
        // refused.
        assertEquals(3, provider.server.getRequestCount());
        assertEquals(100, account.getStatus());
        assertEquals(context.getString(R.string.authorization_error), account.getErrorMessage());
    }

    @Test
    public void tenthIsStoredToTheCentAndUnknownBalanceTypeIsSkipped() throws Exception {
        // The Bonus search declares a balance of type points, which the assertions show is dropped
        // without failing the update. The fee var runs 0.1 through mul,1, and the property stores
        // it with two decimals as 0.10.
        Account account = update("<provider url=\"%s\"><request url=\"${provider.url}balance\" required=\"true\">"
                + "<search regex=\"Balance: ([0-9.]+)\" group=\"1\" required=\"true\"><balance units=\"BYN\" name=\"Main\"/></search>"
                + "<search regex=\"Bonus: ([0-9.]+)\" group=\"1\"><balance type=\"points\" name=\"Bonus\"/></search>"
                + "<var name=\"fee\" value=\"0.1\" function=\"mul,1\"/>"
                + "<property name=\"fee\" value=\"${var.fee}\"/>"
                + "</request></provider>", "<p>Balance: 3.40 BYN</p><p>Bonus: 15</p>");

        assertEquals(1, account.getStatus());
        assertEquals(1, account.getItems().size());
        assertEquals(3.4, account.getItems().get(0).getValue(), 0.001);
        assertEquals("0.10", account.getExtras().get("fee"));
    }

    @Test
    public void formWhoseLastInputIsCutOffSendsTheInputsBeforeIt() throws Exception {
        // The outer GET loads a page whose last input tag never closes, and the nested POST takes
        // its include=hidden params from that page. Only the hidden token=7, which comes before
        // the cut, is expected in the body, and the balance is still read from the same page.
        Account account = update("<provider url=\"%s\"><request url=\"${provider.url}form\" required=\"true\">"
                + "<request url=\"${provider.url}login\" type=\"POST\" required=\"true\"><param include=\"hidden\"/>"
                + "<search regex=\"Balance: ([0-9.]+)\" group=\"1\"><balance units=\"BYN\" name=\"Main\"/></search>"
                + "</request></request></provider>",
                "<p>Balance: 3 BYN</p><input type=\"hidden\" name=\"token\" value=\"7\"><input type=\"text\" name=\"code\"");

        provider.server.takeRequest(); // the script
        provider.server.takeRequest(); // the form
        assertEquals("token=7", provider.server.takeRequest().getBody().readUtf8());
        assertEquals(3, account.getItems().get(0).getValue(), 0.001);
    }
}
