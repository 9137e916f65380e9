package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.SaxXmlShadow;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Settings2;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.provider2.ProviderListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

/**
 * A downloaded provider script logs in, reads a balance, plan and property, and the update is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SaxXmlShadow.class)
public class ProviderScriptTest {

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

    private final MockWebServer server = new MockWebServer();
    private Context context;
    private String loginBody;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/repo2/repo1/providers/script1.xml")) {
                    return new MockResponse().setBody(String.format(SCRIPT, server.url("/")));
                }
                if (request.getPath().equals("/login")) {
                    loginBody = request.getBody().readUtf8();
                    return new MockResponse().setBody(loginBody.contains("pass=secret")
                            ? "<p>Balance: 12.50 BYN</p><p>Until 2030-01-31</p><p>Plan: 120</p><p>Contract 4711</p>"
                            : "<p>Wrong password</p>");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("repositoryUrl", server.url("/repo2/").toString()).commit();

        Settings2 row = new Settings2();
        row.setName("script1");
        row.setIconPath("Script");
        row.setAccount(Settings2.Location2.xml);
        row.setDisplayName("1");
        row.setSummary("script1");
        row.setUrl("repo1");
        RepositoryDao.insert2(context, row);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Account update(String password) throws Exception {
        Account account = new Account();
        account.setComment("script1");
        account.setIcon("user");
        account.setColor(password);
        account.setBankName("Mine");
        int id = AccountDao.saveAccount(context, account);
        account = AccountDao.loadAccount(context, id);

        AccountProvider provider = RepositoryManager.createProvider(context, account.getComment(), true);
        provider.setAccount(account);
        provider.setListener(new ProviderListener() {
            @Override
            public void onProviderUpdated(AccountProvider provider) {
                AccountDao.saveAccountUpdate(context, provider.getAccount(), true);
            }

            @Override
            public void onAccountUpdated(Account account) {
                AccountDao.saveAccountUpdate(context, account, true);
            }
        });
        provider.refresh();
        return AccountDao.loadAccount(context, id);
    }

    @Test
    public void scriptSavesBalancePlanAndProperty() throws Exception {
        Account account = update("secret");

        assertEquals("login=user&pass=secret", loginBody);
        assertEquals(1, account.getStatus());
        assertEquals(2, account.getItems().size());
        Amount balance = account.getItems().get(0);
        assertEquals(12.5, balance.getValue(), 0.001);
        assertEquals("BYN", balance.getUnit());
        assertEquals("Main", balance.getLabel());
        assertEquals("2030-01-31", account.getItems().get(1).getTitle());
        assertEquals("120", account.getSymbol());
        assertEquals("4711", account.getExtras().get("contract"));
    }

    @Test
    public void wrongPasswordEndsInLoginError() throws Exception {
        Account account = update("wrong");

        assertEquals(100, account.getStatus());
        assertEquals(context.getString(R.string.authorization_error), account.getNote());
        assertEquals(0, account.getItems().size());
    }
}
