/*
 * Stores notification rules through the content resolver and rebuilds them as Rule objects.
 * saveNotification maps a Rule's fields to columns and hands them to upsertNotification, which
 * updates by _id or inserts. The list and get methods run a query and pass the cursor to
 * readAllNotifications, which closes it and calls readNotification for each row. readNotification
 * picks the Rule type from notification_type through RuleFactory and fetches the rule's balance
 * with a separate BalanceDao query per row.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.SqlHelper;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.rule.RuleFactory;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDao {

    /**
     * readNotification reverses this mapping exactly.
     */
    public static void saveNotification(Context context, Rule rule) {
        ContentValues values = new ContentValues();
        values.put("notification_type", rule.getType());
        values.put("notification_account_id", rule.getAccountId());
        values.put("notification_balance_id", rule.getBalanceId());
        values.put("notification_type", rule.getType());
        values.put("notification_status", rule.getStatus());
        values.put("notification_condition_1", rule.getValue());
        values.put("notification_condition_2", rule.getCondition2());
        values.put("notification_condition_3", rule.getCondition3());
        values.put("notification_action", rule.getAction());
        values.put("notification_action_data_1", rule.getActionData1());
        values.put("notification_action_data_2", rule.getActionData2());
        values.put("notification_action_data_3", rule.getActionData3());

        // The rule's row id selects the row to update. On insert nothing is read back, so the
        // Rule's row id is left as it was.
        NotificationDao.upsertNotification(context, rule.getRowId(), values);
    }

    /**
     * No _id is put into the values, so an insert gets a new provider-assigned id even when an id
     * was given.
     */
    public static void upsertNotification(Context context, int id, ContentValues values) {
        Cursor itemCur = context.getContentResolver().query(
                BalanceContract.Notifications.NOTIFICATIONS_URI,
                null,
                "_id= ?",
                new String[]{String.valueOf(id)},
                null);

        try {
            if (itemCur.moveToFirst()) { // update
                context.getContentResolver().update(
                        BalanceContract.Notifications.NOTIFICATIONS_URI,
                        values,
                        "_id= ?",
                        new String[]{String.valueOf(id)}
                );
            } else { // insert
                context.getContentResolver().insert(
                        BalanceContract.Notifications.NOTIFICATIONS_URI,
                        values);
            }
        } finally {
            CursorUtils.closeQuietly(itemCur);
        }
    }

    public static void deleteByAccount(Context context, int aAccountId) {
        context.getContentResolver().delete(
                BalanceContract.Notifications.NOTIFICATIONS_URI,
                "notification_account_id= ?",
                new String[]{String.valueOf(aAccountId)});
    }

    /**
     * Returns only rules with notification_status 1 for the accounts rendered into the IN clause
     * by SqlHelper.toInClause. Those ids go into the SQL text rather than into selection
     * arguments.
     */
    public static List<Rule> listByAccounts(Context aContext, List<Integer> aAccounts) {
        String selection = "notification_account_id IN "
                + SqlHelper.toInClause(aAccounts) + " AND notification_status=1";
        Cursor itemCur = aContext.getContentResolver().query(
                BalanceContract.Notifications.NOTIFICATIONS_URI,
                null,
                selection,
                null,
                "_ID ASC");
        return readAllNotifications(aContext, itemCur);
    }

    /**
     * Returns the rule stored under this _id whatever its status, or null when no row exists.
     */
    public static Rule getNotification(Context context, int aId) {

        Cursor itemCur = context.getContentResolver().query(
                BalanceContract.Notifications.NOTIFICATIONS_URI,
                null,
                "_id= ?",
                new String[]{String.valueOf(aId)},
                null);
        List<Rule> rules = readAllNotifications(context, itemCur);

        if (!rules.isEmpty())
            return rules.get(0);

        return null;
    }

    /**
     * Returns all rules for the balance's table _id whatever their status, in _id order.
     */
    public static List<Rule> listByBalance(Context aContext, int aBalanceId) {
        Cursor itemCur = aContext.getContentResolver().query(
                BalanceContract.Notifications.NOTIFICATIONS_URI,
                null,
                "notification_balance_id= ?",
                new String[]{String.valueOf(aBalanceId)},
                "_ID ASC");
        return readAllNotifications(aContext, itemCur);
    }

    /**
     * Owns and closes the cursor, skips rows for which readNotification returns null, and returns
     * an empty list when there are no rows.
     */
    private static List<Rule> readAllNotifications(Context aContext, Cursor aItemCur) {
        List<Rule> rules = new ArrayList<Rule>();
        try {
            aItemCur.moveToFirst();
            while (!aItemCur.isAfterLast()) {
                final Rule rule = readNotification(aContext, aItemCur);
                if (rule != null)
                    rules.add(rule);
                aItemCur.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(aItemCur);
        }
        return rules;
    }

    /**
     * Returns null only for a null or empty cursor; otherwise it reads whatever row the cursor is
     * on, so callers must position it first.
     */
    public static Rule readNotification(Context aContext, Cursor cur) {
        Rule rule;
        if (cur != null && cur.getCount() > 0) {
            // The type column selects the Rule implementation, so it must be read before any other
            // field can be set.
            rule = RuleFactory.create(CursorUtils.getIntColumn(cur, "notification_type"));

            rule.setRowId(CursorUtils.getIntColumn(cur, "_id"));
            rule.setStatus(CursorUtils.getIntColumn(cur, "notification_status"));
            rule.setAccountId(CursorUtils.getIntColumn(cur, "notification_account_id"));
            rule.setBalanceId(CursorUtils.getIntColumn(cur, "notification_balance_id"));

            rule.setValue(CursorUtils.getStringColumn(cur, "notification_condition_1"));
            rule.setCondition2(CursorUtils.getStringColumn(cur, "notification_condition_2"));
            rule.setCondition3(CursorUtils.getStringColumn(cur, "notification_condition_3"));

            rule.setAction(CursorUtils.getIntColumn(cur, "notification_action"));
            rule.setActionData1(CursorUtils.getStringColumn(cur, "notification_action_data_1"));
            rule.setActionData2(CursorUtils.getStringColumn(cur, "notification_action_data_2"));
            rule.setActionData3(CursorUtils.getStringColumn(cur, "notification_action_data_3"));

            // Runs one extra balances query per rule, and the balance is null when no row has the
            // stored balance id.
            rule.setBalance(BalanceDao.getBalance(aContext, rule.getBalanceId()));
            return rule;
        }
        return null;
    }
}
