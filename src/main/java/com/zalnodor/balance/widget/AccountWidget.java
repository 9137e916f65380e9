/*
 * Home-screen widget provider for showing one account's balance. onUpdate first asks
 * UpdateScheduler to sync accounts, then for every widget id loads its stored configuration and
 * account, building either the balance view, a warning layout when the account is gone, or an
 * empty layout when no configuration exists, and pushes it through AppWidgetManager. onDeleted
 * drops the stored configuration and the widget binding. createPendingIntent turns a Command code
 * into the click actions used by these layouts; the widget or account id in each data URI keeps
 * pending intents with request code 0 from being merged across widgets.
 */
package com.zalnodor.balance.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.R;
import com.zalnodor.balance.StatisticsActivity;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.service.UpdateScheduler;

public abstract class AccountWidget extends AppWidgetProvider {

    /**
     * Returns null for unknown command codes.
     */
    public static PendingIntent createPendingIntent(Context context, WidgetConfig widget, int cmd) {
        Intent intent = null;
        switch (cmd) {
            case Command.CREATE:
                // The configuration screen is chosen by widget size; the widget id goes into the
                // data URI.
                if (widget.getSize() == WidgetConfig.SIZE_1x1) {
                    intent = new Intent(context, WidgetConfigActivity1x1.class);
                } else if (widget.getSize() == WidgetConfig.SIZE_2x1) {
                    intent = new Intent(context, WidgetConfigActivity2x1.class);
                }
                intent.setData(Uri.withAppendedPath(Uri.parse("balanceby://account/id/"), String.valueOf(widget.getWidgetId())));
                return PendingIntent.getActivity(context, 0, intent, 0);
            case Command.STATISTICS: {
                intent = new Intent(context, StatisticsActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.getWidgetId());
                // The URI carries the root account of the configured account, and the widget id
                // travels as an extra.
                Uri uri = Uri.withAppendedPath(Uri.parse("balanceby://account/id/"), String.valueOf(AccountDao.getRootAccountId(context, widget.getAccountId())));
                intent.setData(uri);
                return PendingIntent.getActivity(context, 0, intent, 0);
            }
            case Command.REFRESH:
                intent = new Intent(context, WidgetUpdateReceiver.class);
                intent.setAction("com.zalnodor.balance.receiver.WidgetUpdateReceiver.ACTION_UPDATE_ACCOUNT");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.getWidgetId());
                Uri uri = Uri.withAppendedPath(Uri.parse("balanceby://account/id/"),
                        String.valueOf(AccountDao.getRootAccountId(context, widget.getAccountId())));
                intent.setData(uri);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent
                // instead of keeping stale ones.
                return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            case Command.OPEN:
                intent = new Intent(context, AccountsActivity.class);
                // CLEAR_TOP brings back an existing accounts screen rather than stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            default:
                return null;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        UpdateScheduler.runAccountSync(context);
        // widgetView stays null only when no configuration is stored for this id.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews widgetView = null;
            WidgetConfig widget = AccountPrefs.loadWidgetBalance(context, appWidgetId);
            if (widget != null) {
                Account account = AccountDao.loadAccount(context, widget.getAccountId());
                if (account != null) {
                    widgetView = WidgetViewBuilder.buildViews(context, account, widget);
                    // Links the widget id to its account through WidgetUpdater; onDeleted undoes
                    // this.
                    WidgetUpdater.bindWidget(appWidgetId, widget.getAccountId());
                } else {
                    // The account was removed; tapping the warning opens the accounts screen.
                    widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout_warning);
                    PendingIntent pendingIntent = createPendingIntent(context, widget, Command.OPEN);
                    widgetView.setOnClickPendingIntent(R.id.widget_layout_warning, pendingIntent);
                }
            }

            if (widgetView == null) {
                // empty layout for a widget without a stored configuration
                PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                        new Intent(context, AccountsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout_empty);
                widgetView.setOnClickPendingIntent(R.id.widget_layout_empty, pIntent);
            }

            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, widgetView);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Clears the same stored configuration and binding that onUpdate reads and creates.
            AccountPrefs.removeWidgetBalance(context, id);
            WidgetUpdater.unbindWidget(id);
        }
    }

    /**
     * Command codes accepted by createPendingIntent.
     */
    private static class Command {
        static final int OPEN = 0;
        static final int REFRESH = 1;
        static final int STATISTICS = 2;
        static final int CREATE = 3;
    }

}
