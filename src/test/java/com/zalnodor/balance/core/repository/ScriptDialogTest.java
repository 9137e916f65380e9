package com.zalnodor.balance.core.repository;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Settings2;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.provider2.ProviderListener;
import com.zalnodor.balance.view.PopupDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A provider script's LIST dialog goes through PopupDialogReceiver to PopupDialogActivity, and the
 * choice made there comes back to the waiting script (issue 9).
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptDialogTest {

    private static final String SCRIPT = "<provider url=\"%s\">"
            + "<dialog var=\"plan\">"
            + "<param name=\"dialog.title\" value=\"Which contract?\"/>"
            + "<param name=\"Home\" value=\"h1\"/>"
            + "<param name=\"Office\" value=\"o2\"/>"
            + "</dialog>"
            + "<request url=\"${provider.url}balance?contract=${var.plan}\" required=\"true\">"
            + "<search regex=\"Balance: ([0-9.]+)\" group=\"1\" required=\"true\"><balance units=\"BYN\" name=\"Main\"/></search>"
            + "</request></provider>";

    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/repo/r1/providers/dlg.xml")) {
                    return new MockResponse().setBody(String.format(SCRIPT, server.url("/")));
                }
                if (request.getPath().startsWith("/balance")) {
                    return new MockResponse().setBody("Balance: 7.25");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("repositoryUrl", server.url("/repo/").toString()).commit();
        Settings2 row = new Settings2();
        row.setName("dlg");
        row.setIconPath("Dialog script");
        row.setAccount(Settings2.Location2.xml);
        row.setDisplayName("1");
        row.setSummary("dlg");
        row.setUrl("r1");
        RepositoryDao.insert2(context, row);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void listChoiceReachesTheScriptsNextRequest() throws Exception {
        Account account = new Account();
        account.setComment("dlg");
        account.setBankName("Mine");
        account.setIcon("user");
        account.setColor("");
        account.setStatus(21); // asked for by the user, so the dialog may show
        final int id = AccountDao.saveAccount(context, account);
        final AccountProvider provider = RepositoryManager.createProvider(context, "dlg", true);
        provider.setAccount(AccountDao.loadAccount(context, id));
        provider.setListener(new ProviderListener() {
            @Override
            public void onProviderUpdated(AccountProvider p) {
                AccountDao.saveAccountUpdate(context, p.getAccount(), true);
            }

            @Override
            public void onAccountUpdated(Account a) {
                AccountDao.saveAccountUpdate(context, a, true);
            }
        });
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<?> run = worker.submit(() -> {
            provider.refresh();
            return null;
        });

        Intent shown = null;
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(PopupDialogActivity.class.getName(), shown.getComponent().getClassName());
        Robolectric.buildActivity(PopupDialogActivity.class, shown).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Which contract?", shadowOf(dialog).getTitle().toString());
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        ShadowLooper.idleMainLooper();
        run.get(10, TimeUnit.SECONDS);
        worker.shutdown();

        server.takeRequest(); // the script
        assertEquals("/balance?contract=o2", server.takeRequest().getPath());
        assertEquals(7.25, AccountDao.loadAccount(context, id).getItems().get(0).getValue(), 0.001);
    }
}
