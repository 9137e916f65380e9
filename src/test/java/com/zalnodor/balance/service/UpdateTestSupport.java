package com.zalnodor.balance.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Settings2;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: a provider script of the tests' own, downloaded from and reading its balance page
 * off a MockWebServer, accounts on it, and waiting for the background updates.
 */
public final class UpdateTestSupport {

    public static final String SCRIPT = "<provider url=\"%s\">"
            + "<request url=\"${provider.url}balance\" required=\"true\">"
            + "<search regex=\"Balance: ([0-9.]+)\" group=\"1\" required=\"true\">"
            + "<balance id=\"main\" units=\"BYN\" name=\"Main\"/></search>"
            + "</request></provider>";

    public final MockWebServer server = new MockWebServer();
    /** The balance the page shows. */
    public volatile String balance = "20";
    /** The script the repository serves. */
    public volatile String script = SCRIPT;

    /** Starts the server and adds the script to the repository as a downloadable provider. */
    public void start(Context context) throws IOException {
        drain();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/repo2/repo1/providers/script1.xml")) {
                    return new MockResponse().setBody(String.format(script, server.url("/")));
                }
                if (request.getPath().equals("/balance")) {
                    return new MockResponse().setBody("<p>Balance: " + balance + " BYN</p>");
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

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * An account on the script that is up to date (status 1, next update in an hour) and may be
     * updated over the given networks (1 mobile, 2 Wi-Fi, 3 both).
     */
    public static int account(Context context, String name, int networks) {
        Account account = new Account();
        account.setComment("script1");
        account.setBankName(name);
        account.setIcon("user");
        account.setColor("secret");
        account.setStatus(1);
        account.setRank(3600);
        account.setCount(networks);
        return AccountDao.saveAccount(context, account);
    }

    /** Waits until the background thread has run all it was given, then runs the main looper. */
    public static void drain() {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            BackgroundExecutor.executor.execute(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            try {
                assertTrue("background work timed out", done.await(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
