package com.zalnodor.balance.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.model.IntPair;
import com.zalnodor.balance.core.util.CursorUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Reorders the accounts of one group and writes the new order back through the content provider.
 * moveAccount() loads the group's accounts, sorted by stored order index, into a list of id and
 * provider-type pairs and notes where the chosen account sits. It then applies one MoveAction to
 * that list, and saveOrder() renumbers every account from 1. The list and index live in fields, so
 * each call replaces what the previous one left.
 */
public final class AccountOrdering {

    private List<IntPair> accounts;
    /**
     * Index of the moved account in accounts. If the id is not in the query result, it keeps its
     * previous value, which is 0 on a new instance.
     */
    private int selectedIndex;

    public final void moveAccount(final Context context, final int accountId, final int action,
                                  final int accountGroupId) {
        // Local callback through which the cursor loop stores its results in the two fields.
        final OrderListener orderListener = new OrderListener() {
            @Override
            public void setAccounts(List<IntPair> accounts) {
                AccountOrdering.this.accounts = accounts;
            }

            @Override
            public void setSelectedIndex(int index) {
                AccountOrdering.this.selectedIndex = index;
            }
        };
        // Rows with account_status 102 are excluded, and the rest arrive in account_order_index
        // order, so list positions follow the stored order.
        Cursor cursor = context.getContentResolver().query(
                BalanceContract.Accounts.ACCOUNTS_WITH_BALANCES_URI,
                null,
                "account_status<>102 AND account_group= ?",
                new String[]{String.valueOf(accountGroupId)},
                "account_order_index"
        );

        final List<IntPair> accountIds = new LinkedList<>();
        try {
            int i = 0;
            // An empty cursor is already after its last row, so the loop is skipped and the list
            // stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final IntPair p = new IntPair(
                        CursorUtils.getIntColumn(cursor, "_id"),
                        CursorUtils.getIntColumn(cursor, "account_provider_type")
                );
                accountIds.add(p);
                if (p.getFirst() == accountId) {
                    orderListener.setSelectedIndex(i);
                }
                i++;
                cursor.moveToNext();
            }
            orderListener.setAccounts(accountIds);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }

        // With zero or one account there is nothing to move, and nothing is saved.
        if (accounts.size() <= 1) return;
        switch (action) {
            case MoveAction.MOVE_UP:
                if (selectedIndex > 0) {
                    final IntPair tmp = accounts.get(selectedIndex - 1);
                    accounts.set(selectedIndex - 1, accounts.get(selectedIndex));
                    accounts.set(selectedIndex, tmp);
                }
                break;
            case MoveAction.MOVE_DOWN:
                if (selectedIndex < accounts.size() - 1) {
                    final IntPair tmp = accounts.get(selectedIndex + 1);
                    accounts.set(selectedIndex + 1, accounts.get(selectedIndex));
                    accounts.set(selectedIndex, tmp);
                }
                break;
            case MoveAction.MOVE_TO_TOP:
                // Worked case: [A,B,C,D] with C selected (index 2) shifts B, then A, one slot down
                // to give [A,A,B,D], then writes C at 0 for [C,A,B,D].
                if (selectedIndex > 0) {
                    final IntPair item = accounts.get(selectedIndex);
                    for (int i = selectedIndex - 1; i >= 0; --i) {
                        accounts.set(i + 1, accounts.get(i));
                    }
                    accounts.set(0, item);
                }
                break;
            case MoveAction.MOVE_TO_BOTTOM:
                // Worked case: [A,B,C,D] with B selected (index 1) shifts C and D up to [A,C,D,D],
                // then writes B last for [A,C,D,B].
                if (selectedIndex < accounts.size() - 1) {
                    final IntPair item = accounts.get(selectedIndex);
                    for (int i = selectedIndex + 1; i < accounts.size(); ++i) {
                        accounts.set(i - 1, accounts.get(i));
                    }
                    accounts.set(accounts.size() - 1, item);
                }
                break;
            case MoveAction.SORT:
                // Sorts by provider type. Collections.sort is stable, so accounts of the same type
                // keep their current relative order.
                Collections.sort(accounts, new AccountComparator(false));
                break;
        }
        // Runs for every action, including an unknown one or a move already at the edge, so the
        // indices are rewritten as 1..n whenever two or more accounts exist.
        saveOrder(context, accounts);
    }

    private static void saveOrder(Context context, Iterable<IntPair> accounts) {
        // Indices are 1-based and follow list order. An id with no matching row is skipped by the
        // query check but still uses up its number.
        int count = 1;
        final ContentValues cv = new ContentValues();
        for (IntPair pair : accounts) {
            cv.put("account_order_index", count++);
            final ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(
                    BalanceContract.Accounts.ACCOUNTS_URI,
                    new String[]{"_id"},
                    "_id= ?",
                    new String[]{String.valueOf(pair.getFirst())},
                    null
            );
            try {
                if (cursor.moveToFirst()) {
                    cr.update(
                            BalanceContract.Accounts.ACCOUNTS_URI,
                            cv,
                            "_id= ?",
                            new String[]{String.valueOf(pair.getFirst())}
                    );
                }
            } finally {
                CursorUtils.closeQuietly(cursor);
            }
        }
    }

    private interface OrderListener {
        void setSelectedIndex(int index);

        void setAccounts(List<IntPair> accounts);
    }

    /**
     * Action codes accepted by moveAccount(); values() returns a copy, so callers cannot alter the
     * shared array.
     */
    public static final class MoveAction {

        public static final int MOVE_TO_TOP = 1;
        public static final int MOVE_TO_BOTTOM = 2;
        public static final int MOVE_UP = 3;
        public static final int MOVE_DOWN = 4;
        public static final int SORT = 5;

        private static final int[] VALUES = {MOVE_TO_TOP, MOVE_TO_BOTTOM, MOVE_UP,
                MOVE_DOWN, SORT};

        protected MoveAction() {
        }

        public static int[] values() {
            return VALUES.clone();
        }
    }

}
