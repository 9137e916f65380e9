/*
 * Runs the account update service under Robolectric and checks which accounts it updates and how
 * it shuts down. Accounts come from the UpdateTestSupport rule with a network argument, and Wi-Fi
 * is made the active network. The service is started either from the intent recorded after a
 * connectivity broadcast or from an intent built directly. Because updates complete on another
 * thread, each test polls the stored account until a balance appears, and fails after 30 seconds.
 */
package com.zalnodor.balance;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnodor.balance.core.content.account.AccountDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older update service, started by a connectivity change. */
@RunWith(RobolectricTestRunner.class)
public class AccountsServiceTest {

    @Rule
    public final UpdateTestSupport provider = new UpdateTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();

    /** An up-to-date account with no update scheduled, updated over the given networks. */
    private int account(String name, int networks) {
        int id = provider.account(name, networks);
        ContentValues values = new ContentValues();
        values.put("account_next_update_time", 0);
        AccountDao.upsertAccount(context, id, values);
        return id;
    }

    /**
     * Makes the shadow ConnectivityManager report a connected network of type TYPE_WIFI, so any
     * code asking for the active network sees Wi-Fi.
     */
    private void wifiUp() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiComingUpUpdatesTheAccountsThatMayUseIt() throws Exception {
        // The network arguments differ: the account made with 2 is expected to be updated over
        // Wi-Fi and the one made with 1 is not.
        int wifi = account("Wi-Fi", 2);
        int mobile = account("Mobile", 1);
        wifiUp();

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast, but Robolectric only records services started in
        // response. The test therefore takes the recorded intent and builds and starts the service
        // by hand.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AccountsService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AccountsService.class, started).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 30000;
        // The main looper is idled on each pass so that callbacks posted to it by the update can
        // run.
        while (AccountDao.loadAccount(context, wifi).getItem(0) == null) {
            assertTrue("update timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(20.0, AccountDao.loadAccount(context, wifi).getItem(0).getValue(), 0.001);
        // Status 1 with no first balance shows that the mobile-only account was left without a
        // balance.
        assertEquals(1, AccountDao.loadAccount(context, mobile).getStatus());
        assertNull(AccountDao.loadAccount(context, mobile).getItem(0));
    }

    @Test
    public void aStoppedServiceFinishesItsQueuedUpdatesThenItsThreadEnds() throws Exception {
        int first = account("First", 2);
        int second = account("Second", 2);
        wifiUp();
        // The extra carries 2, the same value as the accounts' network argument.
        Intent intent = new Intent(context, AccountsService.class).putExtra("ConnectivityReceiverExtra", 2);
        // Threads are recorded before create, so the looper thread it starts can be found by its
        // name and by being new.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<AccountsService> service = Robolectric.buildService(AccountsService.class, intent).create();
        Thread thread = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AccountsService[updateHandlerLooper]") && !before.contains(t)) {
                thread = t;
            }
        }

        // The intent is handled and the service is destroyed at once; both balances must still
        // arrive afterwards.
        service.get().onHandleIntent(intent);
        service.destroy();

        long end = System.currentTimeMillis() + 30000;
        while (AccountDao.loadAccount(context, first).getItem(0) == null || AccountDao.loadAccount(context, second).getItem(0) == null) {
            assertTrue("update timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Once the queued work has completed, the looper thread must end within five seconds.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
