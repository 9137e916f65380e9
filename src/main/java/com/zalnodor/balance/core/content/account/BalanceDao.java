/*
 * Stores and reads account balances through the content resolver's balances table, and keeps
 * running change totals for numeric balances. saveBalance builds the column values and hands them
 * to upsertBalance. upsertBalance looks the row up by balance key and account id. It updates a
 * found row, first merging deltas from buildDeltaValues for type 0 rows. Otherwise it inserts the
 * row and, through AccountDao, links the new row id into the first free account_balance_ slot of
 * the account. Full rows with deltas are read by readBalanceFromCursor, and suffixed columns
 * without key, timestamp or deltas by readBalanceWithSuffix.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.core.model.Amount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public final class BalanceDao {

    /**
     * Saves one balance of an account and returns its row _id. An empty id falls back to the
     * amount's balance id as the balance key, here and for the upsert.
     */
    public static int saveBalance(Context context, int aAccountId, String id, Amount data) {
        // The balance_status put here never reaches the table as given, because upsertBalance
        // replaces it with 1 on update and 0 on insert.
        ContentValues values = new ContentValues();
        values.put("balance_account_id", aAccountId);
        values.put("balance_id", TextUtils.isEmpty(id) ? data.getBalanceId() : id);
        values.put("balance_name", data.getLabel());
        values.put("balance_update_time", data.getTimestamp());
        values.put("balance_status", data.getStatus());
        values.put("balance_type", data.getType());
        values.put("balance_value_double", data.getValue());
        values.put("balance_value_string", data.getTextValue());
        values.put("balance_units", data.getUnit());
        values.put("balance_units_orientation", data.getUnitsOrientation());
        values.put("balance_format", data.getFormat());
        values.put("balance_fractional", data.isFractional() ? 1 : 0);

        return BalanceDao.upsertBalance(context, aAccountId, TextUtils.isEmpty(id) ? data.getBalanceId() : id, values);
    }

    /**
     * Returns the table row _id of the saved balance, whether it was updated or newly inserted.
     * The lookup key is the pair of balance key and account id, so the same key under two accounts
     * gives two rows. The caller's values are changed in place with the delta and status columns.
     */
    private static int upsertBalance(Context aContext, int aAccountId, String aBalanceId, ContentValues values) {
        Cursor itemCur = aContext.getContentResolver().query(
                BalanceContract.Balances.BALANCES_URI,
                null,
                "balance_id = ? AND balance_account_id = ?",
                new String[]{String.valueOf(aBalanceId), String.valueOf(aAccountId)},
                null);

        int balanceId = -1;
        try {
            if (itemCur.moveToFirst()) {
                final Amount balance = BalanceDao.readBalanceFromCursor(itemCur);
                balanceId = CursorUtils.getIntColumn(itemCur, "_id");
                // Only rows stored with type 0 get delta columns. The previous row's value,
                // timestamp and deltas are what the change is measured against, so they must be
                // read before the update overwrites them.
                if (balance.getType() == 0) {
                    values.putAll(buildDeltaValues(balance,
                            values.getAsDouble("balance_value_double"),
                            values.getAsLong("balance_update_time")
                    ));
                }
                // Status 1 is written on every update, while the insert branch below writes 0.
                values.put("balance_status", 1);
                aContext.getContentResolver().update(
                        BalanceContract.Balances.BALANCES_URI,
                        values,
                        "balance_id= ? AND balance_account_id= ?",
                        new String[]{String.valueOf(aBalanceId), String.valueOf(aAccountId)});
            } else { // insert
                values.put("balance_status", 0);
                // The last path segment of the Uri returned by insert is parsed as the new row
                // _id, and a non-numeric segment would throw NumberFormatException.
                balanceId = Integer.parseInt(aContext.getContentResolver().insert(
                        BalanceContract.Balances.BALANCES_URI,
                        values).getLastPathSegment());


                // Empty means a type 0 balance whose value is exactly 0, or a type 1 balance whose
                // text is null or empty; no other type counts as empty.
                boolean emptyValue =
                        (values.getAsInteger("balance_type") == 0 &&
                                values.getAsDouble("balance_value_double") == 0)
                                || (values.getAsInteger("balance_type") == 1 &&
                                TextUtils.isEmpty(values.getAsString("balance_value_string")));
                Cursor accountCur = AccountDao.queryAccountById(aContext, aAccountId);
                try {
                    if (accountCur.moveToFirst()) {
                        // Scans account_balance_0 to account_balance_10 for the first null column
                        // and stops there, whether or not it fills it. Example: with slots 0 and 1
                        // taken, a new type 0 balance of 0 is not linked, because slot 2 is
                        // skipped for an empty value. With all 11 slots taken, the balance stays
                        // unlinked.
                        for (int f = 0; f < 11; f++) {
                            if (CursorUtils.isNullColumn(accountCur, "account_balance_" + f)) {
                                // the first free slot gets the balance, unless the value is empty and it is not slot 0
                                if (f == 0 || !emptyValue) {
                                    ContentValues accountValues = new ContentValues();
                                    accountValues.put("account_balance_" + f, balanceId);
                                    // Only the one slot column is written, keyed by the account
                                    // id.
                                    AccountDao.upsertAccount(aContext, aAccountId, accountValues);
                                }
                                break;
                            }
                        }
                    }
                } finally {
                    CursorUtils.closeQuietly(accountCur);
                }
            }
        } finally {
            CursorUtils.closeQuietly(itemCur);
        }
        return balanceId;
    }

    /**
     * Changes only balance_color of the row with this table _id, and a missing row means no
     * change.
     */
    public static void setBalanceColor(Context context, int id, int color) {
        ContentValues values = new ContentValues();
        values.put("balance_color", color);

        context.getContentResolver().update(
                BalanceContract.Balances.BALANCES_URI,
                values,
                "_id= ?",
                new String[]{String.valueOf(id)}
        );
    }

    /**
     * Builds delta columns 1 to 7 from the previous row and the new value and time; column n is
     * read back as delta n-1 of the Amount. Both times go into GregorianCalendar with the default
     * time zone and locale, which set the day, week and month borders.
     */
    private static ContentValues buildDeltaValues(Amount aPreviousBalance, double aNewBalance, long aNewDate) {
        ContentValues values = new ContentValues();

        GregorianCalendar lastDate = new GregorianCalendar();
        lastDate.setTimeInMillis(aPreviousBalance.getTimestamp());

        GregorianCalendar currentDate = new GregorianCalendar();
        currentDate.setTimeInMillis(aNewDate);

        // Column 6 takes old column 4 when the calendar month field differs, and keeps its old
        // value otherwise. So it holds the column 4 total as last seen before a month change.
        if (lastDate.get(Calendar.MONTH) != currentDate.get(Calendar.MONTH)) { // reset
            values.put("balance_delta_minus_" + 6, aPreviousBalance.getMinusDelta(3));
            values.put("balance_delta_plus_" + 6, aPreviousBalance.getPlusDelta(3));
        } else { // add
            values.put("balance_delta_minus_" + 6, aPreviousBalance.getMinusDelta(5));
            values.put("balance_delta_plus_" + 6, aPreviousBalance.getPlusDelta(5));
        }

        // Index f writes column f+1. Column 1 never accumulates, so it holds only the latest
        // change. Columns 2 to 5 add to their old value only while the day of year, week, month or
        // year match, and otherwise restart from the latest change. Column 7 always adds.
        for (int f = 0; f <= 6; f++) {
            if (f == 5) continue; // column 6 is filled above
            double lastBalanceValue = aPreviousBalance.getMinusDelta(f);
            double lastBalancePlusValue = aPreviousBalance.getPlusDelta(f);

            // The change splits into a drop and a rise, one of which is 0. Example: old value 100
            // and new value 80, with old column 2 minus 5 and plus 2 on the same day, give column
            // 2 minus 25 and plus 2, and column 1 minus 20 and plus 0.
            double minValue = (aNewBalance < aPreviousBalance.getValue()) ? Math.abs(aPreviousBalance.getValue() - aNewBalance) : 0;
            double plusValue = (aNewBalance > aPreviousBalance.getValue()) ? Math.abs(aNewBalance - aPreviousBalance.getValue()) : 0;
            if ((f == 1 && lastDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR)
                    && lastDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) ||
                    (f == 2 && lastDate.get(Calendar.WEEK_OF_YEAR) == currentDate.get(Calendar.WEEK_OF_YEAR)
                            && lastDate.getWeekYear() == currentDate.getWeekYear()) ||
                    (f == 3 && lastDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)) ||
                    (f == 4 && lastDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) ||
                    (f == 6)) {
                minValue += lastBalanceValue;
                plusValue += lastBalancePlusValue;
            }
            values.put("balance_delta_minus_" + (f + 1), minValue);
            values.put("balance_delta_plus_" + (f + 1), plusValue);
        }
        return values;
    }

    /**
     * Returns the full balance with its deltas for a table row _id, or null when no row has that
     * id.
     */
    public static Amount getBalance(Context aContext, int aBalanceId) {
        Cursor c = aContext.getContentResolver().query(
                BalanceContract.Balances.BALANCES_URI,
                null,
                "_id = ?",
                new String[]{String.valueOf(aBalanceId)},
                null);
        try {
            if (c.moveToFirst()) {
                return readBalanceFromCursor(c);
            }
        } finally {
            CursorUtils.closeQuietly(c);
        }
        return null;
    }

    /**
     * Reads the balance columns with the given suffix appended to each name, and returns null when
     * CursorUtils reports the suffixed _id as null. Balance key, update time and deltas are not
     * read, so those fields keep Amount's defaults.
     */
    public static Amount readBalanceWithSuffix(Cursor cur, String suffix) {
        Amount data = null;
        if (!CursorUtils.isNullColumn(cur, "_id" + suffix)) {
            data = new Amount();
            data.setId(CursorUtils.getIntColumn(cur, "_id" + suffix));
            data.setType(CursorUtils.getIntColumn(cur, "balance_type" + suffix));
            data.setLabel(CursorUtils.getStringColumn(cur, "balance_name" + suffix));
            data.setStatus(CursorUtils.getIntColumn(cur, "balance_status" + suffix));
            data.setUnit(CursorUtils.getStringColumn(cur, "balance_units" + suffix));
            data.setUnitsOrientation(CursorUtils.getIntColumn(cur, "balance_units_orientation" + suffix));
            data.setFormat(CursorUtils.getStringColumn(cur, "balance_format" + suffix));
            data.setFractional((CursorUtils.getIntColumn(cur, "balance_fractional" + suffix) == 1));
            data.setValue(CursorUtils.getDoubleColumn(cur, "balance_value_double" + suffix));
            data.setTextValue(CursorUtils.getStringColumn(cur, "balance_value_string" + suffix));
            data.setColor(CursorUtils.getIntColumn(cur, "balance_color" + suffix));
        }
        return data;
    }

    /**
     * Reads a full row, including the seven minus and plus delta columns, which map to minus and
     * plus deltas 0 to 6.
     */
    private static Amount readBalanceFromCursor(Cursor cur) {
        Amount data = new Amount();
        data.setId(CursorUtils.getIntColumn(cur, "_id"));
        data.setBalanceId(CursorUtils.getStringColumn(cur, "balance_id"));
        data.setLabel(CursorUtils.getStringColumn(cur, "balance_name"));
        data.setTimestamp(CursorUtils.getLongColumn(cur, "balance_update_time"));
        data.setType(CursorUtils.getIntColumn(cur, "balance_type"));
        data.setStatus(CursorUtils.getIntColumn(cur, "balance_status"));
        data.setUnit(CursorUtils.getStringColumn(cur, "balance_units"));
        data.setUnitsOrientation(CursorUtils.getIntColumn(cur, "balance_units_orientation"));
        data.setFractional((CursorUtils.getIntColumn(cur, "balance_fractional") == 1));
        data.setFormat(CursorUtils.getStringColumn(cur, "balance_format"));
        data.setValue(CursorUtils.getDoubleColumn(cur, "balance_value_double"));
        data.setTextValue(CursorUtils.getStringColumn(cur, "balance_value_string"));
        data.setColor(CursorUtils.getIntColumn(cur, "balance_color"));
        for (int f = 0; f <= 6; f++) {
            data.setMinusDelta(f, CursorUtils.getDoubleColumn(cur, "balance_delta_minus_" + (f + 1)));
            data.setPlusDelta(f, CursorUtils.getDoubleColumn(cur, "balance_delta_plus_" + (f + 1)));
        }
        return data;
    }

    /**
     * Returns every balance of the account in ascending _id order. An empty cursor gives an empty
     * list, since isAfterLast is already true after moveToFirst.
     */
    public static List<Amount> listBalances(Context aContext, int aAccountId) {
        Cursor balancesCur = aContext.getContentResolver().query(
                BalanceContract.Balances.BALANCES_URI,
                null,
                "balance_account_id = ?",
                new String[]{String.valueOf(aAccountId)},
                "_ID ASC");

        List<Amount> result = new ArrayList<Amount>();
        try {
            balancesCur.moveToFirst();
            while (!balancesCur.isAfterLast()) {
                final Amount balance = readBalanceFromCursor(balancesCur);
                result.add(balance);
                balancesCur.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(balancesCur);
        }
        return result;
    }

    /**
     * Amounts with a balance id keep it. Others get the unit followed by a per-unit counter
     * starting at 1, so two amounts with unit "x" and no balance id get "x1" and then "x2". The map is
     * updated in place.
     */
    public static String generateUniqueId(Map<String, Integer> indexes, Amount amount) {
        String uid = "";
        // Counters live only in the passed map, so the generated ids are unique only among amounts
        // numbered with the same map.
        if (TextUtils.isEmpty(amount.getBalanceId())) {
            Integer index = indexes.get(amount.getUnit());
            index = (index == null) ? 0 : index;
            uid = amount.getUnit() + (index + 1);
            indexes.put(amount.getUnit(), (index + 1));
        } else {
            uid = amount.getBalanceId();
        }

        return uid;
    }

    /**
     * Deletes every balance row of the account; the account_balance_ slot columns are not touched
     * here.
     */
    public static void deleteBalances(Context context, int aAccountId) {
        context.getContentResolver().delete(
                BalanceContract.Balances.BALANCES_URI,
                "balance_account_id = ?",
                new String[]{String.valueOf(aAccountId)});
    }
}
