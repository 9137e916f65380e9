package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalnodor.balance.core.SaxXmlShadow;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.Settings2;
import com.zalnodor.balance.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The catalog and the repo files it lists come from the repository server into the repository table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SaxXmlShadow.class)
public class RepositoryUpdaterTest {

    private static final String CATALOG = "<catalog><repo id=\"repo1\" md5=\"a1\"/></catalog>";
    private static final String REPO = "<repository><category id=\"cat1\" name=\"Internet\">"
            + "<subcaterogy id=\"sub1\" name=\"Local\">"
            + "<provider id=\"p1\" name=\"First\" md5=\"m1\" xml=\"first\" icon=\"first\"/>"
            + "<provider id=\"p2\" name=\"Second\" md5=\"m2\" xml=\"second\" type=\"assets\"/>"
            + "</subcaterogy></category></repository>";

    private final MockWebServer server = new MockWebServer();
    private final List<String> paths = new ArrayList<>();
    private final List<String> created = new ArrayList<>();
    private int changed = -1;
    private Context context;

    private final UpdateListener listener = new UpdateListener() {
        @Override
        public void onProgress(int itemsCount) {
            changed = itemsCount;
        }

        @Override
        public void onResult(List<String> createdIds, List<String> updatedIds) {
            created.addAll(createdIds);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                if (request.getPath().equals("/repo2/catalog.xml")) {
                    return new MockResponse().setBody(CATALOG);
                }
                if (request.getPath().equals("/repo2/repo1.xml")) {
                    return new MockResponse().setBody(REPO);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("repositoryUrl", server.url("/repo2/").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void processRepoFillsRowsOnceForAnMd5() {
        RepositoryUpdater updater = new RepositoryUpdater();
        updater.processRepo(context, listener);

        assertEquals(Arrays.asList("/repo2/catalog.xml", "/repo2/repo1.xml"), paths);
        assertEquals(Arrays.asList("p1", "p2"), created);
        assertEquals(2, changed);
        Settings2 first = RepositoryDao.getRepository(context, "p1");
        assertEquals("First", first.getIconPath());
        assertEquals(Settings2.Location2.xml, first.getAccount());
        assertEquals("repo1", first.getUrl());
        assertEquals("sub1", first.getPath());
        assertEquals(Settings2.Location2.assets, RepositoryDao.getRepository(context, "p2").getAccount());
        assertEquals("cat1", RepositoryDao.getRepository(context, "sub1").getPath());
        assertTrue(updater.isUpToDate());

        created.clear();
        updater.processRepo(context, listener);

        assertEquals(3, paths.size());
        assertEquals(0, changed);
        assertTrue(created.isEmpty());
    }

    @Test
    public void storedUpdateTimeHoldsForTwelveHours() {
        long hour = 60 * 60 * 1000L;
        AppSettings.getInstance(context).setMainRepositoryUpdateDate(context, System.currentTimeMillis() - hour);
        assertTrue(new RepositoryUpdater().isUpToDate());

        AppSettings.getInstance(context).setMainRepositoryUpdateDate(context, System.currentTimeMillis() - 13 * hour);
        assertFalse(new RepositoryUpdater().isUpToDate());
    }
}
