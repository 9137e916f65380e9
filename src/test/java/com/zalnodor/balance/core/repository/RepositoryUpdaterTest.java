/*
 * Drives RepositoryUpdater.processRepo against the repository server in UpdateTestSupport and
 * checks the rows RepositoryDao holds afterwards. The listener records what each run reports:
 * onResult appends the created ids and onComplete stores the changed-item count, so a test can
 * compare runs. The tests cover a first fill followed by an unchanged second run, a repo file that
 * fails and later succeeds, a provider listed in a local repository.xml in app storage, and the
 * twelve-hour up-to-date window kept in AppSettings.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;

import com.zalnodor.balance.UpdateTestSupport;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.util.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The catalog and the repo files it lists come from the repository server into the repository table.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryUpdaterTest {

    @Rule
    public final UpdateTestSupport repository = new UpdateTestSupport();
    /**
     * Accumulates across runs; a test clears it between calls to see only the later run's ids.
     */
    private final List<String> created = new ArrayList<>();
    /**
     * Stays -1 until onComplete is first called, so a 0 here shows that a run reported no changes.
     */
    private int changed = -1;
    private final Context context = RuntimeEnvironment.getApplication();

    private final UpdateListener listener = new UpdateListener() {
        @Override
        public void onComplete(int itemsCount) {
            changed = itemsCount;
        }

        @Override
        public void onResult(List<String> createdIds, List<String> updatedIds) {
            // Updated ids are ignored; the tests only check creations.
            created.addAll(createdIds);
        }
    };

    @Test
    public void processRepoFillsRowsOnceForAnMd5() throws Exception {
        RepositoryUpdater updater = new RepositoryUpdater();
        updater.processRepo(context, listener);

        // The catalog is fetched first and names repo1.xml, which is fetched second; both paths
        // sit under /repo2/.
        assertEquals("/repo2/catalog.xml", repository.server.takeRequest().getPath());
        assertEquals("/repo2/repo1.xml", repository.server.takeRequest().getPath());
        assertEquals(Arrays.asList("p1", "p2"), created);
        assertEquals(2, changed);
        RepositoryEntry first = RepositoryDao.getRepository(context, "p1");
        assertEquals("First", first.getName());
        assertEquals(RepositoryEntry.Location.xml, first.getType());
        assertEquals("repo1", first.getRepoId());
        assertEquals("sub1", first.getParentId());
        assertEquals(RepositoryEntry.Location.assets, RepositoryDao.getRepository(context, "p2").getType());
        // Parents form a chain: provider p1 sits under sub1, and sub1 sits under category cat1.
        assertEquals("cat1", RepositoryDao.getRepository(context, "sub1").getParentId());
        assertTrue(updater.isUpToDate());

        created.clear();
        updater.processRepo(context, listener);

        // The count reaches only three after the second run. Only the catalog is fetched again,
        // and with unchanged md5 values the repo file is not, so nothing is created and zero items
        // change.
        assertEquals(3, repository.server.getRequestCount());
        assertEquals(0, changed);
        assertTrue(created.isEmpty());
    }

    @Test
    public void failedRepoFileIsFetchedAgainOnTheNextUpdate() throws Exception {
        RepositoryUpdater updater = new RepositoryUpdater();
        // In the first run no repo file is served; in the second the served file is a truncated
        // XML document.
        repository.repository = null;
        updater.processRepo(context, listener);
        repository.repository = "<repository><category id=\"cat1\" name=\"Internet\">";
        updater.processRepo(context, listener);
        assertTrue(created.isEmpty());

        repository.repository = UpdateTestSupport.REPOSITORY;
        updater.processRepo(context, listener);

        // The third run fetches the repo file again because neither earlier attempt stored it.
        assertEquals(Arrays.asList("p1", "p2"), created);
        assertEquals("repo1", RepositoryDao.getRepository(context, "p1").getRepoId());
    }

    @Test
    public void sdProviderWithoutIconLoadsNoIcon() throws Exception {
        // processRepo also reads a repository.xml placed in the app storage directory.
        File dir = AppUtils.getAppStorageDir();
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "repository.xml"))) {
            out.write("<repository><category id=\"cat9\" name=\"Own\"><subcaterogy id=\"sub9\" name=\"SD\">"
                    + "<provider id=\"sd1\" name=\"Mine\" md5=\"s1\" xml=\"mine\"/></subcaterogy></category></repository>");
        }
        new RepositoryUpdater().processRepo(context, listener);

        // The provider from the storage file is saved with flag 1, and because its entry has no
        // icon attribute, IconLoader returns null for it.
        assertEquals(1, RepositoryDao.getRepository(context, "sd1").getFlag());
        assertNull(IconLoader.loadIcon(context, "sd1"));
    }

    @Test
    public void storedUpdateTimeHoldsForTwelveHours() {
        // One hour ago falls inside the twelve-hour window; thirteen hours ago falls outside it.
        long hour = 60 * 60 * 1000L;
        AppSettings.getInstance(context).setMainRepositoryUpdateDate(context, System.currentTimeMillis() - hour);
        assertTrue(new RepositoryUpdater().isUpToDate());

        AppSettings.getInstance(context).setMainRepositoryUpdateDate(context, System.currentTimeMillis() - 13 * hour);
        assertFalse(new RepositoryUpdater().isUpToDate());
    }
}
