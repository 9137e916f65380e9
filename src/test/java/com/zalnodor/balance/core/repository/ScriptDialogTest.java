/*
 * Runs a provider script that opens a list dialog on a worker thread while the test thread acts as
 * the user. The script thread blocks in refresh until a choice comes back. Meanwhile the test
 * polls the main looper until PopupDialogActivity is started, builds that activity from the
 * captured intent, clicks the second list item and idles the looper again so the choice is
 * delivered. The worker's future must then finish, and the next request must carry the chosen
 * value.
 */
package com.zalnodor.balance.core.repository;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.zalnodor.balance.UpdateTestSupport;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.view.PopupDialogActivity;

import org.junit.Rule;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A provider script's LIST dialog goes through PopupDialogReceiver to PopupDialogActivity, and the
 * choice made there comes back to the waiting script.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptDialogTest {

    /**
     * The dialog.title param becomes the title. The other params are list entries, each shown by
     * name with its value stored in var plan, so picking Office puts o2 into the balance URL.
     */
    private static final String SCRIPT = "<provider url=\"%s\">"
            + "<dialog var=\"plan\">"
            + "<param name=\"dialog.title\" value=\"Which contract?\"/>"
            + "<param name=\"Home\" value=\"h1\"/>"
            + "<param name=\"Office\" value=\"o2\"/>"
            + "</dialog>"
            + "<request url=\"${provider.url}balance?contract=${var.plan}\" required=\"true\">"
            + "<search regex=\"Balance: ([0-9.]+)\" group=\"1\" required=\"true\"><balance units=\"BYN\" name=\"Main\"/></search>"
            + "</request></provider>";

    @Rule
    public final UpdateTestSupport provider = new UpdateTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listChoiceReachesTheScriptsNextRequest() throws Exception {
        provider.script = SCRIPT;
        provider.page = "Balance: 7.25";
        int id = provider.account("Mine", 3);
        AccountDao.setStatus(context, id, 21); // asked for by the user, so the dialog may show
        final AccountProvider script = provider.provider(id);
        // refresh must run off the test thread, because it waits for the answer that this thread
        // supplies.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<?> run = worker.submit(() -> {
            script.refresh();
            return null;
        });

        Intent shown = null;
        // Polls every 20 ms for at most ten seconds; each pass idles the main looper so queued
        // work can start the activity. If nothing is started, shown stays null and the next line
        // throws.
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(PopupDialogActivity.class.getName(), shown.getComponent().getClassName());
        Robolectric.buildActivity(PopupDialogActivity.class, shown).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Which contract?", shadowOf(dialog).getTitle().toString());
        ListView items = dialog.getListView();
        // Position 1 is the second entry, Office.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        // Idling again lets the choice travel back to the waiting script.
        ShadowLooper.idleMainLooper();
        // Waits up to ten seconds for refresh to finish; a timeout here means the choice never
        // reached the script.
        run.get(10, TimeUnit.SECONDS);
        worker.shutdown();

        provider.server.takeRequest(); // the script
        assertEquals("/balance?contract=o2", provider.server.takeRequest().getPath());
        assertEquals(7.25, AccountDao.loadAccount(context, id).getItems().get(0).getValue(), 0.001);
    }
}
