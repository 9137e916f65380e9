/*
 * Reads and writes account rows through the content resolver and maps them to and from Account
 * objects. saveAccount stores the settings a user edits, and saveAccountUpdate stores the result
 * of a refresh, including balances and extra properties, by calling BalanceDao and PropertyDao.
 * Both paths end in upsertAccount, or in upsertSubAccount for sub accounts. Status 102 marks
 * deleted rows, and active queries filter it out. calculateNextUpdateTimeWithRetry computes
 * account_next_update_time, and loadNextToUpdate and getNextUpdateTime read that column back to
 * drive refreshes. deleteAccount removes a root account, its sub accounts and their balances,
 * properties and notifications.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalnodor.balance.core.content.SqlHelper;
import com.zalnodor.balance.core.content.BalanceContract.Accounts;
import com.zalnodor.balance.core.content.BalanceContract.Balances;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.util.ActivationCodes;
import com.zalnodor.balance.core.util.CursorUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccountDao {
	
	/**
	 * Returns null if the resolver gives no cursor or no row matches. The finally block closes the
	 * cursor even if fromCursor throws, and fromCursor runs further queries for balances and
	 * properties.
	 */
	public static Account loadAccount(Context context, int id) {
        Cursor cursor = queryAccountById(context, id);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return AccountDao.fromCursor(context, cursor);
                }
            } finally {
                CursorUtils.closeQuietly(cursor);
            }
        }
        return null;
    }

	
	/**
	 * The id is passed as a selection argument. The column is qualified with the accounts table
	 * name because this URI joins balances into the result. The caller owns the returned cursor
	 * and must close it.
	 */
	public static Cursor queryAccountById(Context context, int id) {
		return context.getContentResolver().query(
				Accounts.ACCOUNTS_WITH_BALANCES_URI, null,
				"accounts._id = ?", new String[] { String.valueOf(id) }, null);
	}
	
	/**
	 * Rows with status 102 are left out and the rest come back in account_order_index order. The
	 * caller must close the cursor.
	 */
	public static Cursor queryActiveAccounts(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Accounts.ACCOUNTS_WITH_BALANCES_URI, null,
				"account_status<>102",
				null, "account_order_index");
		
		return cursor;
	}
	
	/**
	 * Fills only id, provider type, status, name, tariff plan, update time and icon, unlike
	 * fromCursor, which also loads credentials, intervals and balances. The cursor is used without
	 * a null check. An empty result leaves moveToFirst false and isAfterLast true, so the list
	 * comes back empty.
	 */
	public static List<Account> loadActiveAccounts(Context context) {
		Cursor cursor = queryActiveAccounts(context);
		List<Account> accounts = new ArrayList<Account>();

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Account account = new Account();

				account.setId(CursorUtils.getIntColumn(cursor, "_id"));
				account.setProviderType(CursorUtils.getStringColumn(cursor, "account_provider_type"));
				account.setStatus(CursorUtils.getIntColumn(cursor, "account_status"));

				account.setName(CursorUtils.getStringColumn(cursor, "account_name"));
				account.setTariffPlan(CursorUtils.getStringColumn(cursor, "account_tarif_plan"));
				account.setUpdateTime(CursorUtils.getLongColumn(cursor, "account_update_time"));
				account.setIconId(CursorUtils.getStringColumn(cursor, "account_icon_id"));
				

				accounts.add(account);
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return accounts;
	}

    /**
     * If a row with this id exists, only the given columns are updated and the same id is
     * returned. Otherwise the row is inserted: status defaults to 0, the group defaults to 1, and
     * the order index is the group maximum plus one, so group 3 with a maximum of 4 gets 5. The
     * new id is parsed from the last segment of the inserted row's URI. On insert the caller's
     * ContentValues are changed.
     */
    public static int upsertAccount(Context context, int id, ContentValues values) {
		Cursor cursor = context.getContentResolver().query(Accounts.ACCOUNTS_URI, new String[] { "_id" }, "_id= ?", new String[] { String.valueOf(id) }, null);
		try {
			if (cursor.moveToFirst()) {
				context.getContentResolver().update(Accounts.ACCOUNTS_URI, values, "_id= ?", new String[] { String.valueOf(id) });
				return id;
			} else {
				if (!values.containsKey("account_status"))
					values.put("account_status", 0);
				// account_group must be stored as an Integer for this cast to succeed.
				int groupId = values.containsKey("account_group") ? (Integer) values.get("account_group") : 1;
				values.put("account_order_index", getMaxOrderIndex(context, groupId) + 1);
				Uri uri = context.getContentResolver().insert(Accounts.ACCOUNTS_URI, values);
				return Integer.parseInt(uri.getLastPathSegment());
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Writes the user-editable fields and leaves update time, error message and tariff plan to
	 * saveAccountUpdate. The password goes through ActivationCodes.encode, and fromCursor decodes
	 * it, so the two calls must stay paired. The next update time is computed with a start of 0,
	 * which makes the account's real update time the base.
	 */
	public static int saveAccount(Context context, Account account) {
		ContentValues values = new ContentValues();
		values.put("account_provider_type", account.getProviderType());
		values.put("account_login", account.getLogin());
		values.put("account_password", ActivationCodes.encode(account.getPassword()));

		values.put("account_status", account.getStatus());
		values.put("account_refresh_interval_1", account.getRefreshInterval());
		values.put("account_refresh_interval_2", account.getRefreshIntervalAfterCall());
		values.put("account_refresh_interval_3", account.getRefreshIntervalAfterSms());
		values.put("account_refresh_interval_4", account.getRefreshHours());

		values.put("account_update_network_status", account.getNetworkStatus());

		values.put("account_name", account.getName());
		values.put("account_parent_account_id", account.getParentId());
		values.put("account_sub_account_id", account.getSubAccountId());
		values.put("account_group", account.getGroupId());
		values.put("account_icon_id", account.getIconId());
		values.put("account_next_update_time", calculateNextUpdateTime(account, 0));
		return upsertAccount(context, account.getId(), values);
	}

	/**
	 * Save sub account update.
	 * Sub accounts are identified by parent id and sub account id. A new sub account takes provider type and name of its parent.
	 */
	private static int upsertSubAccount(Context context, int parentId, String groupKey, ContentValues values) {
		// A sub account that is already stored as 102 loses the incoming status, so a deleted sub
		// account stays deleted when a later refresh of its parent reports it again. account_group
		// is dropped on update so an existing sub account keeps its group. On insert the parent
		// must exist and account_group must be an Integer, and a parent named "Home" gives the
		// name "Home*".
		Cursor cursor = context.getContentResolver().query(Accounts.ACCOUNTS_URI,
				new String[] { "_id", "account_status" },
				"account_parent_account_id= ? AND account_sub_account_id= ?",
				new String[] {String.valueOf(parentId), groupKey}, null);
		try {
			int id;
			if (cursor.moveToFirst()) {
				id = CursorUtils.getIntColumn(cursor, "_id");
				if (CursorUtils.getIntColumn(cursor, "account_status") == 102)
					values.remove("account_status");
				values.remove("account_group");
				context.getContentResolver().update(Accounts.ACCOUNTS_URI, values, "_id= ?", new String[] { String.valueOf(id) });
			} else {
				Account parent = loadAccount(context, parentId);
				values.put("account_parent_account_id", parentId);
				values.put("account_provider_type", parent.getProviderType()); // for sub account take those from parent
				values.put("account_name", parent.getName() + "*");
				int groupId = (Integer)values.get("account_group");
				values.put("account_order_index", getMaxOrderIndex(context, groupId) + 1);

				Uri uri = context.getContentResolver().insert(Accounts.ACCOUNTS_URI, values);
				id = Integer.parseInt(uri.getLastPathSegment());
			}
			return id;
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Save update for provided account. Existing balances will be updated.
	 * @return account id (for sub account returns sub account id)
	 */
	public static int saveAccountUpdate(Context context, Account account, boolean staleBalances) {
		// Status 200 is stored as 1 and turns off stale marking. Any other status is stored
		// unchanged and also stamps account_real_update_time. The error message is written as an
		// explicit null when there is no error, which clears an older one.
		int id;

        ContentValues values = new ContentValues();
        values.put("account_update_time", account.getUpdateTime());

		// now is read once so the real update time, the schedule, every balance timestamp and the
		// stale cutoff all share one instant.
		long now = System.currentTimeMillis();
		if (account.getStatus() != 200) {
			values.put("account_status", account.getStatus());
			values.put("account_real_update_time", now);
        } else {
			values.put("account_status", 1);
			staleBalances = false;
		}

		if (account.hasError()) {
			values.put("account_error_message", account.getErrorMessage());
		} else {
			// reset error message
			values.put("account_error_message", (String)null);
		}

		// update tariff plan
		values.put("account_tarif_plan", account.getTariffPlan());

		values.put("account_sub_account_id", account.getSubAccountId());

		// An account is treated as a sub account only when it has a positive parent id and a
		// non-empty sub account id (the sub account key). Otherwise the row is upserted by its
		// own id.
		boolean isSubAccount = account.getParentId() > 0 && !TextUtils.isEmpty(account.getSubAccountId());
		if (isSubAccount) {
			values.put("account_group", account.getGroupId());
			id = upsertSubAccount(context, account.getParentId(), account.getSubAccountId(), values);
		} else {
			// Only top-level accounts get a new schedule, computed from now. Sub accounts keep the
			// next update time they already have.
			values.put("account_next_update_time", calculateNextUpdateTime(account, now));
			id = upsertAccount(context, account.getId(), values);
		}

		// update balances
		HashMap<String, Integer> balanceIds = new HashMap<String, Integer>();
		// Balances are written under the id returned above, which is the sub account's own row
		// when isSubAccount holds. The map is shared across the loop so generateUniqueId can tell
		// balances apart within this one update.
		for (Amount balance: account.getItems()) {
			balance.setTimestamp(now);
			String groupId = BalanceDao.generateUniqueId(balanceIds, balance);
			BalanceDao.saveBalance(context, id, groupId, balance);
		}

		// Sets balance_status 2 on this account's balances whose update time is earlier than now.
		// The balances saved above were all stamped with that same now.
		if (staleBalances) {
			ContentValues balanceValues = new ContentValues();
			balanceValues.put("balance_status", 2);
			context.getContentResolver().update(
					Balances.BALANCES_URI,
					balanceValues, "balance_account_id= ? AND balance_update_time< ?",
					new String[]{String.valueOf(id), String.valueOf(now)});
		}

		// Each extra is saved under the same resolved id, one property per key.
		for (Map.Entry<String, String> entry: account.getExtras().entrySet()) {
			PropertyDao.saveProperty(context, id, entry.getKey(), entry.getValue());
		}

		return id;
	}

	/**
	 * Counts every row whose status is not 102, sub accounts included.
	 */
	public static int countActiveAccounts(Context context) {
		return CursorUtils.queryIntValue(context, Accounts.ACCOUNTS_URI, "count(*)", "account_status !=102");
	}

	public static int getMaxOrderIndex(Context context, int accountGroup) {
		// The group number is concatenated into the selection. There is no status filter, so
		// deleted rows still count toward the maximum.
		return CursorUtils.queryIntValue(context, Accounts.ACCOUNTS_URI, "max(account_order_index)", "account_group=" + accountGroup);
	}

	/**
	 * At most 11 values are written, into account_balance_0 to account_balance_10, which matches
	 * the 0..10 loop in fromCursor, and any further entries are ignored. Because this goes through
	 * upsertAccount, an unknown id inserts a new row with status 0 and group 1.
	 */
	public static void saveBalances(Context context, int id, List<Integer> amounts) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < amounts.size() && i < 11; i++) {
			values.put("account_balance_" + i, amounts.get(i));
		}
		upsertAccount(context, id, values);
	}

	public static void deleteAccount(Context context, int id) {
		// Nothing happens if the account does not exist.
		Account account = loadAccount(context, id);
		if (account == null) return;

		// A sub account is only set to status 102, and upsertSubAccount later keeps that status. A
		// root account is removed together with all its sub-account rows.
		if (account.getParentId() > 0) {
			// sub-account
			setStatus(context, id, 102);
		} else {
			// collect ids of account and its sub-accounts
			List<Integer> items = getAccountAndSubIds(context, id);
			// delete account and sub-accounts
			context.getContentResolver().delete(Accounts.ACCOUNTS_URI, "_id= ? OR account_parent_account_id= ?",
					new String[] {String.valueOf(id), String.valueOf(id)});
			// release all bound records
			for (int accountId: items) {
				BalanceDao.deleteBalances(context, accountId);
				PropertyDao.deleteByAccount(context, accountId);
				NotificationDao.deleteByAccount(context, accountId);
			}

		}
	}

	/**
	 * Returns the account itself and its direct sub accounts in any status, including 102.
	 */
	private static List<Integer> getAccountAndSubIds(Context context, int id) {
		Cursor cursor = context.getContentResolver().query(Accounts.ACCOUNTS_URI, null,
				"_id= ? OR account_parent_account_id= ?",
				new String[] { String.valueOf(id), String.valueOf(id)}, null);
		List<Integer> items = new ArrayList<Integer>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				items.add(CursorUtils.getIntColumn(cursor, "_id"));
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return items;
	}

	public static int getRootAccountId(Context context, int id) {
		Account account = AccountDao.loadAccount(context, id);
		// Returns the parent id for a sub account. It returns the given id for a root account and
		// also when no account is found.
		return account != null && account.getParentId() > 0 ? account.getParentId() : id;
	}

	public static void setStatus(Context context, int id, int status) {
		// A null message and a next time of 0 clear the error and leave the stored schedule and
		// real update time unchanged.
		setStatusWithError(context, id, status, null, 0);
	}
	/**
	 * Set account status and error message
	 */
	public static void setStatusWithError(Context context, int id, int status, String message, long nextUpdateTime) {
		ContentValues values = new ContentValues();
		values.put("account_status", status);
		values.put("account_error_message", message);
		// A value of 0 or less keeps the stored schedule.
		if (nextUpdateTime > 0)
			values.put("account_next_update_time", nextUpdateTime);
		// Only an error message stamps the real update time, so clearing the error leaves it as it
		// was.
		if (message != null)
			values.put("account_real_update_time", System.currentTimeMillis());
		upsertAccount(context, id, values);
	}



	/**
	 * Mark accounts that haven't been updated since timestamp with provided status and reset their error message.
	 * Unless all is set, only accounts with refresh interval are marked. Accounts with status 104 or 102 (deleted) are skipped.
	 */
	public static void markOutdated(Context context, long timestamp, boolean all, int markStatus, int groupId) {
		ContentValues values = new ContentValues();
		values.put("account_status", markStatus);
		values.put("account_error_message", (String)null);
		// The selection is built as a string from numeric values. With all false, group 3 and
		// timestamp T it reads "account_refresh_interval_1 > 0 AND account_group = 3 AND
		// account_real_update_time < T AND account_status NOT IN (104,102)". A groupId of 0 or
		// less applies it to every group.
		context.getContentResolver().update(
				Accounts.ACCOUNTS_URI,
				values,
				(all ? "" : "account_refresh_interval_1 > 0 AND ")
						+ (groupId > 0 ? "account_group = " + groupId + " AND " : "")
						+ "account_real_update_time < " + timestamp + " AND account_status"
						+ " NOT IN (104,102)", null);
	}

	/**
	 * Mark account for refresh.
	 */
	public static void markForRefresh(Context context, boolean autoUpdate, int accountId, int groupId) {
		ContentValues values = new ContentValues();
		// Status 2 is one of the statuses that loadNextToUpdate picks up straight away.
		values.put("account_status", 2);

		String selection;
		// Auto update targets every account with a positive interval, whatever its group. A manual
		// refresh targets only accounts with an interval of -1.
		if (autoUpdate) {
			selection = "account_refresh_interval_1 > 0 AND account_status NOT IN (104,102)";
		} else {
			// With groupId 0 this reads "account_refresh_interval_1 = -1 AND account_status NOT IN
			// (104,102)".
			selection = "account_refresh_interval_1 = -1"
					+ (groupId > 0 ? " AND account_group = " + groupId : "")
					+ " AND account_status NOT IN (104,102)";
		}

		context.getContentResolver().update(Accounts.ACCOUNTS_URI, values, selection, null);
	}

	/**
	 * Mark the accounts that refresh after a call (refresh_interval_2 set) with the given status.
	 */
	public static void setStatusForCallAccounts(Context context, int status) {
		ContentValues values = new ContentValues();
		values.put("account_status", status);
		// Applies to every group and skips the statuses 104 and 102.
		context.getContentResolver().update(Accounts.ACCOUNTS_URI, values,
				"account_refresh_interval_2 != -1 AND account_status NOT IN (104,102)", null);
	}

	public static Account loadNextToUpdate(Context context) {
		// A row qualifies if its status is 0, 2, 21 or 3, or if its status is at most 100 and its
		// positive next update time has passed. Rows are sorted by next update time ascending, so
		// rows with 0 come first, and only the first row is returned. The method returns null when
		// no row qualifies.
		Cursor cursor = context.getContentResolver().query(Accounts.ACCOUNTS_WITH_BALANCES_URI,
				null,
				"account_status IN " + SqlHelper.buildInClause(0, 2, 21, 3)
						+ " OR (account_status<=100 AND "
						+ "account_next_update_time > 0 AND account_next_update_time < " + System.currentTimeMillis() + ")", null,
						"account_next_update_time");
		try {
			if (!cursor.moveToFirst())
				return null;
			return fromCursor(context, cursor);
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

	public static long getNextUpdateTime(Context context) {
		// Takes the earliest positive next update time among rows with status at most 100. It
		// returns 0 when the cursor has no row.
		Cursor cursor = context.getContentResolver().query(Accounts.ACCOUNTS_URI,
				new String[]{"MIN(account_next_update_time)"},
				"account_status<=100 AND account_next_update_time > 0",
				null, null);
		try {
			if (!cursor.moveToFirst())
				return 0;
			return cursor.getLong(0);
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Maps every account column and decodes the password. The caller positions the cursor and
	 * keeps ownership of it.
	 */
	public static Account fromCursor(Context context, Cursor cursor) {
		Account account = new Account();

		account.setId(CursorUtils.getIntColumn(cursor, "_id"));
		account.setProviderType(CursorUtils.getStringColumn(cursor, "account_provider_type"));
		account.setLogin(CursorUtils.getStringColumn(cursor, "account_login"));
		account.setPassword(ActivationCodes.decode(CursorUtils.getStringColumn(cursor, "account_password")));
		account.setStatus(CursorUtils.getIntColumn(cursor, "account_status"));
		account.setRefreshInterval(CursorUtils.getIntColumn(cursor, "account_refresh_interval_1"));
		account.setRefreshIntervalAfterCall(CursorUtils.getIntColumn(cursor, "account_refresh_interval_2"));
		account.setRefreshIntervalAfterSms(CursorUtils.getIntColumn(cursor, "account_refresh_interval_3"));
		account.setRefreshHours(CursorUtils.getIntColumn(cursor, "account_refresh_interval_4"));
		account.setNetworkStatus(CursorUtils.getIntColumn(cursor, "account_update_network_status"));
		account.setParentId(CursorUtils.getIntColumn(cursor, "account_parent_account_id"));
		account.setSubAccountId(CursorUtils.getStringColumn(cursor, "account_sub_account_id"));
		account.setGroupId(CursorUtils.getIntColumn(cursor, "account_group"));
		account.setIconId(CursorUtils.getStringColumn(cursor, "account_icon_id"));
		account.setName(CursorUtils.getStringColumn(cursor, "account_name"));
		account.setTariffPlan(CursorUtils.getStringColumn(cursor, "account_tarif_plan"));

		account.setUpdateTime(CursorUtils.getLongColumn(cursor, "account_update_time"));
		account.setRealUpdateTime(CursorUtils.getLongColumn(cursor, "account_real_update_time"));
		account.setNextUpdateTime(CursorUtils.getLongColumn(cursor, "account_next_update_time"));
		account.setOrderIndex(CursorUtils.getIntColumn(cursor, "account_order_index"));
		account.setErrorMessage(CursorUtils.getStringColumn(cursor, "account_error_message"));

		// balances stored in account columns
		List<Amount> balances = new ArrayList<Amount>();
		// Reads the balance columns with suffixes 0 to 10 from the joined row and gives each one
		// the id stored in account_balance_i. These go into the items cache, while the items
		// themselves are loaded by a separate BalanceDao query.
		for (int i = 0; i <= 10; i++) {
            Amount amount = BalanceDao.readBalanceWithSuffix(cursor, i + "");
			if (amount != null) {
				// override balance id with the value stored in account
				amount.setId(CursorUtils.getIntColumn(cursor, "account_balance_" + i));
				balances.add(amount);
			}
		}
		account.setItemsCache(balances);
		account.setItems(BalanceDao.listBalances(context, account.getId()));
		account.setExtras(PropertyDao.getProperties(context, account.getId()));

		// getColumnIndex returns -1 when the query does not include this column, so the field
		// stays unset in that case.
		if (cursor.getColumnIndex("repository_parent_id") != -1) {
			account.setRepositoryParentId(CursorUtils.getStringColumn(cursor, "repository_parent_id"));
		}
		return account;
	}

	/**
	 * Calculate next update time for provided account from its refresh interval fields.
     */
	public static long calculateNextUpdateTime(Account item, long startUpdateTime) {
		return calculateNextUpdateTimeWithRetry(item, startUpdateTime, false);
	}

	/**
	 * Computes the earliest of three candidate times and returns 0 when none applies; a stored
	 * next update time (getNextUpdateTime) that is still in the future can pull the result earlier or
	 * replace it.
	 */
	public static long calculateNextUpdateTimeWithRetry(Account item, long startUpdateTime, boolean retry) {
		// Writes the current time into the caller's Account when it has no real update time, so
		// the object passed in is changed.
		if (item.getRealUpdateTime() == null)
			item.setRealUpdateTime(System.currentTimeMillis());

		// Long.MAX_VALUE stands for "no candidate yet", and each rule that applies lowers the
		// value with Math.min.
		long nextTime = Long.MAX_VALUE;

		// schedule next update - in refresh_interval_1 seconds
		if (item.getRefreshInterval() > 0) {
			// A positive startUpdateTime replaces the real update time as the base.
			long nextUpdate = startUpdateTime > 0 ? startUpdateTime: item.getRealUpdateTime();
			// getRefreshInterval is in seconds, so an interval of 3600 with a base of 1,000,000 ms gives 1,000,000
			// + 3,600,000 = 4,600,000 ms.
			nextTime = Math.min(nextTime, nextUpdate + item.getRefreshInterval() * 1000);
		}

		// at hours in [refresh_interval_4]
		if (item.getRefreshHours() != 0) {
			// Bit i of getRefreshHours selects hour i of the day (0..23); for example, 0x1001 selects
			// hours 0 and 12.
			int intervals = item.getRefreshHours();
			boolean match = false;
			// go to hour when account should be updated and reset minutes and seconds
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			// schedule from the next hour
			int current = hour;
			// The current hour itself is tried only in the next-day pass. At 12:30 with only bit
			// 12 set, the result is 12:00 tomorrow.
			for (int i = current + 1; i < 24; i++) {
				if ((intervals & (1 << i)) != 0) {
					calendar.set(Calendar.HOUR_OF_DAY, i);
					match = true;
					break;
				}
			}
			// otherwise take the first matching hour of the next day
			if (!match) {
				// At 14:10 with bits 0 and 12 set, hours 15 to 23 find nothing, so the result is
				// 00:00 the next day.
				for (int i = 0; i <= current; i++) {
					if ((intervals & (1 << i)) != 0) {
						calendar.set(Calendar.HOUR_OF_DAY, i);
						calendar.add(Calendar.DATE, 1);
						match = true;
						break;
					}
				}
			}
			if (match) {
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);

				nextTime = Math.min(nextTime, calendar.getTimeInMillis());
			}
		}

		// on retry schedule new update in refresh_interval_2 seconds
		if (retry && item.getRefreshIntervalAfterCall() > 0 ) {
			// A retry counts from the current time, not from the base used above.
			long nextUpdate = System.currentTimeMillis() + item.getRefreshIntervalAfterCall() * 1000;
			nextTime = Math.min(nextTime, nextUpdate);
		}

		if (nextTime < Long.MAX_VALUE) {
			// Adds five seconds to every computed time. For example, an interval of 60 from a base of 0
			// gives 65,000 ms.
			nextTime = nextTime + 5000;
			// an earlier stored next update time wins
			if (item.getNextUpdateTime() != null && item.getNextUpdateTime() >= System.currentTimeMillis()) {
				nextTime = Math.min(nextTime, item.getNextUpdateTime());
			}
		} else if (item.getNextUpdateTime() != null && item.getNextUpdateTime() > System.currentTimeMillis()) {
			nextTime = item.getNextUpdateTime();
		} else {
			// this account doesn't have any update scheduled
			nextTime = 0;
		}
		return nextTime;
	}


	public static List<Integer> getActiveAccountIds(Context context, int accountId) {
		// Selects the account and its sub accounts, leaves out status 102, and sorts by display
		// order. The id is concatenated into the selection.
		Cursor cursor = context.getContentResolver().query(Accounts.ACCOUNTS_URI, null,
				"(_id=" + accountId + " OR account_parent_account_id=" + accountId + ") AND "
						+ "account_status<>102",
						null, "account_order_index");

		List<Integer> result = new ArrayList<Integer>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				result.add(CursorUtils.getIntColumn(cursor, "_id"));
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return result;

	}

	/**
	 * Returns which of the given provider types are used by rows not in status 102. Each type
	 * appears once in the result, in sorted order.
	 */
	public static List<String> getProviderTypes(Context context, List<String> providerTypes) {
		Cursor cursor = context.getContentResolver().query(Accounts.ACCOUNTS_URI, new String[] {"account_provider_type"},
				"account_provider_type IN " + SqlHelper.buildInClause(providerTypes) + " AND account_status<>102",
				null, "account_provider_type");

		List<String> result = new ArrayList<String>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String type = CursorUtils.getStringColumn(cursor, "account_provider_type");
				// Duplicate rows of the same type are adjacent because of the sort, and the
				// contains check keeps a single copy of each.
				if (!result.contains(type))
					result.add(type);
				cursor.moveToNext();
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}
		return result;
	}

}
