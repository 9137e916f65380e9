/*
 * Covers balance refreshes started three ways: a direct UpdateScheduler call, the AlarmReceiver
 * broadcast and AccountJobService. Each test creates accounts through UpdateTestSupport, triggers
 * an update and calls provider.drain before reading AccountDao, so the update work has finished
 * first. With the rule's default script the balance becomes 20, which the success paths assert.
 * The error test instead checks the stored error message and the pending job.
 */
package com.zalnodor.balance.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.zalnodor.balance.R;
import com.zalnodor.balance.UpdateTestSupport;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.receiver.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Refreshing balances through UpdateScheduler and AccountUpdateTask. */
@RunWith(RobolectricTestRunner.class)
public class AccountUpdateTest {

    @org.junit.Rule
    public final UpdateTestSupport provider = new UpdateTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A rule on the account's balance: type 4 is "below", action 1 notifies, 2 colours. */
    private void rule(int accountId, int balanceId, String below, int action, String color) {
        // Saved through NotificationDao so the update finds the rule in storage.
        Rule rule = RuleFactory.create(4);
        rule.setAccountId(accountId);
        rule.setBalanceId(balanceId);
        rule.setValue(below);
        rule.setAction(action);
        rule.setActionData1(color);
        rule.setActionData2("-1");
        NotificationDao.saveNotification(context, rule);
    }

    @Test
    public void manualUpdateSavesTheBalanceAndRunsTheRules() {
        int id = provider.account("Mine", 3);
        // The balance starts at 100 and the update brings it to 20, so it falls below both 50
        // rules but not below the 10 one.
        int balanceId = BalanceDao.saveBalance(context, id, "main", new Amount(100.0, "BYN", true));
        rule(id, balanceId, "50", 1, null);
        rule(id, balanceId, "50", 2, "3");
        rule(id, balanceId, "10", 2, "4");

        UpdateScheduler.runUpdateAccount(context, id);
        provider.drain();

        Amount balance = BalanceDao.getBalance(context, balanceId);
        assertEquals(20.0, balance.getValue(), 0.001);
        // Colour 3 comes from the 50 rule; the colour 4 rule does not fire, since 20 is not below
        // 10.
        assertEquals(3, balance.getColor());
        assertEquals(1, AccountDao.loadAccount(context, id).getStatus());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the account id plus 1501.
        Notification notification = shadowOf(manager).getNotification(id + 1501);
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Mine: 20"));
    }

    @Test
    public void aProviderErrorIsNotedAndTheNextUpdateStillScheduled() {
        // A truncated script makes the XML parse fail.
        provider.script = "<provider><request";
        int id = provider.account("Mine", 3);

        UpdateScheduler.runUpdateAccount(context, id);
        provider.drain();

        Account account = AccountDao.loadAccount(context, id);
        assertEquals(100, account.getStatus());
        // The stored message puts the code [08] in front of the xml_error text.
        assertEquals("[08]: " + context.getString(R.string.xml_error), account.getErrorMessage());
        // After the error the next update time still lies in the future, and job 103 is pending
        // with an interval of at most 3605 seconds, so updates go on.
        assertTrue(account.getNextUpdateTime() > System.currentTimeMillis());
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(103);
        assertNotNull(job);
        assertTrue(job.getIntervalMillis() <= 3605 * 1000L);
    }

    @Test
    public void theAlarmRunsADueUpdate() {
        int due = provider.account("Due", 3);
        int later = provider.account("Later", 3);
        // Only this account is made due, with status 1 and a next update time one second in the
        // past; Later is left alone and ends with no balance.
        AccountDao.setStatusWithError(context, due, 1, null, System.currentTimeMillis() - 1000);

        // The broadcast reaches the receiver only once the main looper is idled, and only after
        // that can drain run the update.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        provider.drain();

        assertEquals(20.0, AccountDao.loadAccount(context, due).getItem(0).getValue(), 0.001);
        assertNull(AccountDao.loadAccount(context, later).getItem(0));
    }

    @Test
    public void theScheduledJobRunsADueUpdateAndFinishesWithoutARetry() {
        int due = provider.account("Due", 3);
        AccountDao.setStatusWithError(context, due, 1, null, System.currentTimeMillis() - 1000);
        // onStartJob is given null params here. It returns true, since work continues after it
        // returns, and once drained the job is finished without asking for a reschedule.
        AccountJobService service = Robolectric.setupService(AccountJobService.class);

        assertTrue(service.onStartJob(null));
        provider.drain();

        assertEquals(20.0, AccountDao.loadAccount(context, due).getItem(0).getValue(), 0.001);
        ShadowJobService job = Shadow.extract(service);
        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
    }
}
