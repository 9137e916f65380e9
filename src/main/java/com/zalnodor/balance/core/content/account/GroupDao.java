/*
 * Keeps the groups table through the content resolver. saveGroup renames a group by _id or inserts
 * a new one. listGroups and getGroupMap read all groups in _id order as Category objects.
 * deleteUnusedGroups drops groups that no account row names in account_group, and
 * ensureDefaultGroup inserts one nameless group when the table is empty.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.core.model.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class GroupDao {


    /**
     * Returns the given id when that row exists and is renamed, and otherwise the provider's new
     * row id. The id passed in is not written on insert, so a caller asking for a missing id 5
     * gets whatever id the provider assigns.
     */
    public static int saveGroup(Context context, int id, String name) {
        ContentValues values = new ContentValues();
        values.put("group_name", name);

        Cursor c = context.getContentResolver().query(
                BalanceContract.Groups.GROUPS_URI,
                null,
                "_id = ?",
                new String[]{String.valueOf(id)},
                null);
        int groupId = -1;
        try {
            if (c.moveToFirst()) { // update
                context.getContentResolver().update(
                        BalanceContract.Groups.GROUPS_URI,
                        values,
                        "_id = ?",
                        new String[]{String.valueOf(id)}
                );
                groupId = id;
            } else { // insert
                groupId = Integer.parseInt(context.getContentResolver().insert(
                        BalanceContract.Groups.GROUPS_URI,
                        values).getLastPathSegment());
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }

        return groupId;
    }

    /**
     * Selects all groups ordered by _id, and the caller must close the returned cursor.
     */
    private static Cursor queryGroups(Context aContext) {
        return aContext.getContentResolver().query(
                BalanceContract.Groups.GROUPS_URI,
                null,
                null,
                null,
                "_id");
    }

    public static List<Category> listGroups(Context aContext){
        Cursor groupsCur = queryGroups(aContext);

        List<Category> categories = new ArrayList<Category>();
        try {
            groupsCur.moveToFirst();
            while (!groupsCur.isAfterLast()) {
                Category category = new Category(
                        CursorUtils.getIntColumn(groupsCur, "_id"),
                        CursorUtils.getStringColumn(groupsCur, "group_name")
                );
                categories.add(category);
                groupsCur.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(groupsCur);
        }

        return categories;
    }


    /**
     * Holds the same rows as listGroups, keyed by _id, and the LinkedHashMap keeps the query's
     * ascending _id order.
     */
    public static LinkedHashMap<Integer , Category> getGroupMap(Context aContext) {
        Cursor groupCur = queryGroups(aContext);
        LinkedHashMap<Integer, Category> groupMap = new LinkedHashMap<Integer, Category>();

        try {
            groupCur.moveToFirst();
            while (!groupCur.isAfterLast()) {
                final int groupId = CursorUtils.getIntColumn(groupCur, "_id");
                groupMap.put(groupId,
                        new Category(
                                groupId,
                                CursorUtils.getStringColumn(groupCur, "group_name"))
                );
                groupCur.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(groupCur);
        }

        return groupMap;
    }

    /**
     * The raw subquery names the accounts table and its account_group column directly, not through
     * BalanceContract.
     */
    public static void deleteUnusedGroups(Context context) {
        context.getContentResolver().delete(
                BalanceContract.Groups.GROUPS_URI,
                "_id NOT IN (select account_group from accounts GROUP BY account_group)",
                null);
    }

    /**
     * Passing -1 makes saveGroup insert as long as no row has _id -1, which gives a group with an
     * empty name.
     */
    public static void ensureDefaultGroup(Context aContext) {
        Cursor groupCur = queryGroups(aContext);
        try {
            if (groupCur.getCount() == 0) {
                GroupDao.saveGroup(aContext, -1, "");
            }
        } finally {
            CursorUtils.closeQuietly(groupCur);
        }
    }

}
