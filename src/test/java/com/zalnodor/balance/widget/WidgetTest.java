/*
 * Exercises the 1x1 balance widget with ManagedDialogShadow installed, so the configure activity's
 * managed dialog is created before it is prepared. setUp stores account Mine with a 12.5 BYN main
 * balance and a current update time. placeAndConfigure creates a widget through
 * ShadowAppWidgetManager and walks through the configure dialog. The tests then check the views
 * the widget received after configuring, after its account is deleted, after a refresh tap and
 * after the service broadcast. Where work is queued, they idle the main looper and drain the rule
 * before reading results.
 */
package com.zalnodor.balance.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnodor.balance.R;
import com.zalnodor.balance.UpdateTestSupport;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.view.BalanceFormatter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A 1x1 widget placed, configured, redrawn and tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class WidgetTest {

    @Rule
    public final UpdateTestSupport provider = new UpdateTestSupport();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp from the shadow of the app's AppWidgetManager, so widgets created through it
     * can be looked up by id.
     */
    private ShadowAppWidgetManager widgets;
    private int accountId;

    @Before
    public void setUp() {
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        accountId = provider.account("Mine", 3);
        Account account = AccountDao.loadAccount(context, accountId);
        // An update time of now keeps the account from being due; the service broadcast test moves
        // it into the past.
        account.setUpdateTime(System.currentTimeMillis());
        Amount balance = new Amount(12.5, "BYN", true);
        balance.setBalanceId("main");
        account.getItems().add(balance);
        // Saves the item so the widget has a balance to show before any update runs.
        AccountDao.saveAccountUpdate(context, account, false);
    }

    /** Places a 1x1 widget and configures it for the account, as the launcher does. */
    private int placeAndConfigure() {
        // The widget starts with the empty layout; configuring replaces its views.
        int widgetId = widgets.createWidget(AccountWidget1x1.class, R.layout.widget_layout_empty);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, WidgetConfigActivity1x1.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(WidgetConfigActivity1x1.class, intent).setup().get();
        // On setup the configure activity shows its account picker as a dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner accounts = dialog.findViewById(R.id.widget1x1spinner01);
        assertEquals("Mine", accounts.getAdapter().getItem(0));
        accounts.setSelection(0);
        // Pressing OK saves the choice and sets the result, and idling the looper lets the posted
        // work complete.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // An appwidget configure activity returns RESULT_OK with the same widget id for the widget
        // to be kept.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return widgetId;
    }

    private String text(int widgetId, int viewId) {
        // Reads a TextView from the view the widget manager last applied to the widget.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void aConfiguredWidgetShowsTheAccountsNameAndBalance() {
        int widgetId = placeAndConfigure();

        assertEquals("Mine", text(widgetId, R.id.widget_1x1_account_name));
        Amount balance = AccountDao.loadAccount(context, accountId).getItem(0);
        // The expected text comes from BalanceFormatter, so the test does not depend on its number
        // format.
        assertEquals(BalanceFormatter.formatBalance(balance, false), text(widgetId, R.id.widget_1x1_account_balance));
    }

    @Test
    public void aWidgetWhoseAccountWasDeletedShowsTheWarning() {
        int widgetId = placeAndConfigure();
        // The widget's saved settings now point to an account that no longer exists.
        AccountDao.deleteAccount(context, accountId);

        // Sends the update broadcast for this one widget id, as the launcher would.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, AccountWidget1x1.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        ShadowLooper.idleMainLooper();
        provider.drain();

        View view = widgets.getViewFor(widgetId);
        // The whole widget view is replaced by the warning layout.
        assertEquals(R.id.widget_layout_warning, view.getId());
    }

    @Test
    public void theRefreshTapUpdatesTheAccount() throws Exception {
        int widgetId = placeAndConfigure();
        // The next update reads a 7.25 balance page instead of the default one.
        provider.page = "<p>Balance: 7.25 BYN</p>";

        // Builds the same PendingIntent the widget uses for its refresh tap, from the balance
        // settings saved at configuration.
        PendingIntent refresh = AccountWidget.createPendingIntent(context,
                AccountPrefs.loadWidgetBalance(context, widgetId), 1);
        refresh.send();
        ShadowLooper.idleMainLooper();
        provider.drain();

        assertEquals(7.25, AccountDao.loadAccount(context, accountId).getItem(0).getValue(), 0.001);
        Amount balance = AccountDao.loadAccount(context, accountId).getItem(0);
        // The widget view is redrawn with the new balance, not only the stored value.
        assertEquals(BalanceFormatter.formatBalance(balance, false), text(widgetId, R.id.widget_1x1_account_balance));
    }

    @Test
    public void theServiceUpdateBroadcastRunsTheDueUpdate() {
        // Making the account due lets the service broadcast update it to the default 20.
        AccountDao.setStatusWithError(context, accountId, 1, null, System.currentTimeMillis() - 1000);

        // setPackage limits the broadcast to this app's own receivers.
        context.sendBroadcast(new Intent("com.zalnodor.balance.SERVICE.UPDATE_ACCOUNTS").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        provider.drain();

        assertEquals(20.0, AccountDao.loadAccount(context, accountId).getItem(0).getValue(), 0.001);
    }
}
