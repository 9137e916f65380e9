package com.zalnodor.balance;

import android.preference.PreferenceManager;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.provider2.ProviderListener;
import com.zalnodor.balance.core.repository.RepositoryManager;

import java.io.IOException;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test helper, a JUnit rule (that isolates the test as TestIsolation does): a MockWebServer that
 * is the provider repository and the site of its providers. The repository, under /repo2/, serves
 * its catalog, the repo file the catalog lists, and a provider script of the test's own as the
 * downloadable provider "script1"; any other path is a page of the site.
 */
public class UpdateTestSupport extends TestIsolation {

    public static final String CATALOG = "<catalog><repo id=\"repo1\" md5=\"a1\"/></catalog>";
    public static final String REPOSITORY = "<repository><category id=\"cat1\" name=\"Internet\">"
            + "<subcaterogy id=\"sub1\" name=\"Local\">"
            + "<provider id=\"p1\" name=\"First\" md5=\"m1\" xml=\"first\" icon=\"first\"/>"
            + "<provider id=\"p2\" name=\"Second\" md5=\"m2\" xml=\"second\" type=\"assets\"/>"
            + "</subcaterogy></category></repository>";
    /**
     * %s is filled with the server's root address, so ${provider.url}balance requests /balance.
     * That is a site page, answered with page and code.
     */
    public static final String SCRIPT = "<provider url=\"%s\">"
            + "<request url=\"${provider.url}balance\" required=\"true\">"
            + "<search regex=\"Balance: ([0-9.]+)\" group=\"1\" required=\"true\">"
            + "<balance id=\"main\" units=\"BYN\" name=\"Main\"/></search>"
            + "</request></provider>";

    public final MockWebServer server = new MockWebServer();
    /** The script the repository serves; %s stands for the site's address. */
    public volatile String script = SCRIPT;
    /** The page the site answers with. */
    public volatile String page = "<p>Balance: 20 BYN</p>";
    /** The status the site answers with. */
    public volatile int code = 200;
    /** The repo file the repository serves; null answers 404. */
    public volatile String repository = REPOSITORY;

    /** Starts the server, points the repository at it and adds the script as a downloadable provider. */
    @Override
    protected void before() throws Throwable {
        // Background work is drained first, before the server and preferences are set up.
        super.before();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/repo2/catalog.xml")) {
                    return new MockResponse().setBody(CATALOG);
                }
                // When repository is null, this falls through to the last line, which answers 404
                // for /repo2/ paths.
                if (path.equals("/repo2/repo1.xml") && repository != null) {
                    return new MockResponse().setBody(repository);
                }
                if (path.equals("/repo2/repo1/providers/script1.xml")) {
                    return new MockResponse().setBody(String.format(script, server.url("/")));
                }
                // Every path outside /repo2/ gets the same page and code, whatever the request
                // asks.
                return path.startsWith("/repo2/") ? new MockResponse().setResponseCode(404) : new MockResponse().setResponseCode(code).setBody(page);
            }
        });
        server.start();
        // This is set after start(), so the address carries the port the server bound.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("repositoryUrl", server.url("/repo2/").toString()).commit();
        RepositoryEntry row = new RepositoryEntry();
        row.setId("script1");
        row.setName("Script");
        row.setType(RepositoryEntry.Location.xml);
        row.setMd5("1");
        row.setXml("script1");
        row.setRepoId("repo1");
        // The entry makes "script1" known as a downloadable provider without the repository being
        // fetched first.
        RepositoryDao.insert(context, row);
    }

    @Override
    protected void after() {
        // Background work is drained before the server shuts down, so requests still pending from
        // the test get answers.
        super.after();
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An account on the script, login "user" and password "secret", that is up to date (status 1,
     * next update in an hour) and may be updated over the given networks (1 mobile, 2 Wi-Fi, 3 both).
     */
    public int account(String name, int networks) {
        Account account = new Account();
        account.setProviderType("script1");
        account.setName(name);
        account.setLogin("user");
        account.setPassword("secret");
        account.setStatus(1);
        // 3600 seconds is the hour named above.
        account.setRefreshInterval(3600);
        account.setNetworkStatus(networks);
        return AccountDao.saveAccount(context, account);
    }

    /** The account's provider as the app makes it, with the script downloaded, saving each update it makes. */
    public AccountProvider provider(int accountId) throws ProviderException {
        AccountProvider provider = RepositoryManager.createProvider(context, "script1", true);
        provider.setAccount(AccountDao.loadAccount(context, accountId));
        provider.setListener(new ProviderListener() {
            @Override
            public void onProviderUpdated(AccountProvider p) {
                // Both callbacks save with true, unlike ScreenTestSupport's store, which passes
                // false.
                AccountDao.saveAccountUpdate(context, p.getAccount(), true);
            }

            @Override
            public void onAccountUpdated(Account a) {
                AccountDao.saveAccountUpdate(context, a, true);
            }
        });
        return provider;
    }
}
