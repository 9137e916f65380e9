/*
 * Exposes the app's SQLite tables through content URIs. A static UriMatcher maps each path to a
 * numeric code, and query, insert, delete and update switch on that code to pick a table or join.
 * For item paths the same switch also picks a key filter built from the last path segment. All
 * four operations use the one database helper created in onCreate. Writes notify the content
 * resolver, and query cursors watch their own URI and its descendants, so a cursor on a collection
 * hears about changes to its items. Three paths are joins that only query accepts: they fold up to
 * eleven balances into an account, or one balance into a notification.
 */
package com.zalnodor.balance.core.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BalanceProvider extends ContentProvider {
    /**
     * Maps paths under the provider authority to case codes. A path that matches nothing yields
     * -1, the no-match value given to the constructor. Each of the four switches sends -1 to its
     * default branch, which throws IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER;
    /**
     * Assigned in onCreate and shared by every operation. Each call asks it for a readable or
     * writable database instead of keeping one.
     */
    private BalanceDatabaseHelper databaseHelper;

    static {
        URI_MATCHER = new UriMatcher(-1);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "repo_catalog", 1);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "repo_catalog/*", 2);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "providers", 3);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "providers/*", 4);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "repository", 5);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "repository/*", 6);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "accounts", 7);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "accounts/*", 8);
        // Codes 107 to 109 are join views. Only query has cases for them; insert, delete and
        // update send them to their default branch and throw.
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "accounts_with_balances", 107);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "accounts_with_balances/*", 108);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "balances", 9);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "balances/*", 10);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "properties", 11);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "properties/*", 12);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "groups", 18);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "groups/*", 19);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "lastlogs", 16);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "lastlogs/*", 17);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "notifications", 13);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "notifications/*", 14);
        URI_MATCHER.addURI("com.zalnodor.balance.BalanceProvider", "notifications_with_balance", 109);
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; no database call happens here. Returning true reports the
        // provider as loaded.
        databaseHelper = new BalanceDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        // Rejects a selection that contains ';' before the database is opened.
        checkSelection(selection);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Strict mode makes the builder check the caller's selection on its own before it is
        // combined with any appended WHERE text.
        builder.setStrict(true);
        Cursor cursor;
        // Stays null, meaning no row cap, on every path except the plain balances list.
        String limit = null;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                builder.setTables("repo_catalog");
                break;
            case 2:
                builder.setTables("repo_catalog");
                // appendWhere text is ANDed with any caller selection. The last path segment
                // becomes the only bound argument, replacing whatever arguments the caller passed,
                // so repo_catalog/abc filters on repo_id = 'abc'. The other item cases below
                // follow this same pattern on their own key column.
                builder.appendWhere("repo_id= ?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 3:
                builder.setTables("providers");
                break;
            case 4:
                builder.setTables("providers");
                builder.appendWhere("provider_id= ?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 5:
                builder.setTables("repository");
                break;
            case 6:
                builder.setTables("repository");
                builder.appendWhere("repository_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case 7:
                builder.setTables("accounts");
                break;
            case 8: {
                builder.setTables("accounts");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case 107: {
                // Both account-view cases overwrite the caller's projection, so the fixed
                // account-plus-balances column list is returned whatever columns were asked for.
                builder.setTables(buildAccountsTable());
                projection = buildAccountsProjection();
                break;
            }
            // Item form of the account view: the same join and projection, narrowed to one id
            // taken from the path.
            case 108: {
                builder.setTables(buildAccountsTable());
                projection = buildAccountsProjection();
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case 9: {
                builder.setTables("balances");
                // Caps the unfiltered balances list at 100 rows. With the default descending _ID
                // order, these are the 100 highest ids.
                limit = "100";
                break;
            }
            case 10: {
                builder.setTables("balances");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case 11:
                builder.setTables("properties");
                break;
            case 12: {
                builder.setTables("properties");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case 13: {
                builder.setTables("notifications");
                break;
            }
            case 14: {
                builder.setTables("notifications");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case 16: {
                builder.setTables("lastlogs");
                break;
            }
            case 17: {
                builder.setTables("lastlogs");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case 18: {
                builder.setTables("groups");
                break;
            }
            case 19: {
                builder.setTables("groups");
                builder.appendWhere("_id=?");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case 109:
                // LEFT JOINs keep every notification even when its balance or account row is
                // missing; those columns then come back NULL. The balance table is aliased
                // balance0 so addBalanceColumns can name it with suffix 0.
                builder.setTables("notifications LEFT JOIN balances AS balance0 ON notifications.notification_balance_id = balance0._id"
                        + " LEFT JOIN accounts ON notifications.notification_account_id = accounts._id");
                List<String> columns = new ArrayList<>();
                columns.add("notifications.*");
                columns.add("account_name");
                columns.add("account_provider_type");
                // Suffix 0 matches the balance0 alias, producing columns such as balance_name0 and
                // _id0.
                addBalanceColumns(columns, 0);
                // Final projection: notifications.*, two account columns and the eleven balance
                // columns. Any caller-supplied projection is discarded.
                projection = columns.toArray(new String[]{});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // No GROUP BY or HAVING is used. When sortOrder is null or empty, rows come back in
        // descending _ID order.
        cursor = builder.query(db, projection, selection, selectionArgs, null,
                null, TextUtils.isEmpty(sortOrder) ? "_ID DESC" : sortOrder, limit);
        cursor.getCount(); // forces the query to run right away
        // Registers for changes at this URI and its descendants. A notifyChange on accounts/5 from
        // insert therefore reaches a cursor opened on accounts.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Builds the FROM clause for the account views: the accounts table LEFT JOINed to balances
     * eleven times, with aliases balance0 to balance10, each on its own slot column. For i = 3 the
     * loop appends " LEFT JOIN balances AS balance3 ON accounts.account_balance_3 = balance3._id".
     * Left joins keep an account whose slots are empty, with NULLs in those columns. The final
     * repository join supplies the repository columns listed by buildAccountsProjection.
     */
    private static String buildAccountsTable() {
        StringBuilder sb = new StringBuilder("accounts");
        // The bound 10 is inclusive and must agree with the loop in buildAccountsProjection, so
        // every aliased column names a joined table.
        for (int i = 0; i <= 10; ++i) {
            sb.append(" LEFT JOIN balances AS balance").append(i);
            sb.append(" ON accounts.account_balance_").append(i);
            sb.append(" = balance").append(i).append("._id");
        }
        sb.append(" LEFT JOIN repository ON accounts.account_provider_type")
                .append(" = repository.repository_id");
        return sb.toString();
    }

    /**
     * Returns the fixed column list for the account views. The first entry holds several
     * comma-separated columns in one string; this works because the builder joins entries with
     * commas. Eleven groups of eleven aliased balance columns follow, 122 entries in all.
     */
    private String[] buildAccountsProjection() {
        List<String> list = new ArrayList<>();
        list.add("accounts.*, repository.repository_icon, repository.repository_flag, "
                + "repository.repository_repo_id, repository.repository_parent_id"
        );
        for (int i = 0; i <= 10; ++i) {
            addBalanceColumns(list, i);
        }
        return list.toArray(new String[]{});
    }

    /**
     * Adds eleven columns from the balance table aliased balance<suffix>, renaming each with the
     * same suffix so columns from different slots do not clash. Suffix 4 yields e.g.
     * "balance4.balance_color AS balance_color4". The balance id becomes _id4 instead of a second
     * _id result column.
     */
    private static void addBalanceColumns(List<String> list, int suffix) {
        list.add("balance" + suffix + "._id AS _id" + suffix);
        list.add("balance" + suffix + ".balance_type AS balance_type" + suffix);
        list.add("balance" + suffix + ".balance_name AS balance_name" + suffix);
        list.add("balance" + suffix + ".balance_status AS balance_status" + suffix);
        list.add("balance" + suffix + ".balance_units AS balance_units" + suffix);
        list.add("balance" + suffix + ".balance_units_orientation AS balance_units_orientation" + suffix);
        list.add("balance" + suffix + ".balance_format AS balance_format" + suffix);
        list.add("balance" + suffix + ".balance_fractional AS balance_fractional" + suffix);
        list.add("balance" + suffix + ".balance_value_double AS balance_value_double" + suffix);
        list.add("balance" + suffix + ".balance_value_string AS balance_value_string" + suffix);
        list.add("balance" + suffix + ".balance_color AS balance_color" + suffix);
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentResolver resolver = getContext().getContentResolver();
        Uri result;

        switch (URI_MATCHER.match(uri)) {
            case 1: {
                // The second argument is the column SQLite sets to NULL when values is empty, so
                // an empty insert still writes a row instead of failing.
                long id = db.insert("repo_catalog", "repo_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.RepoCatalog.REPO_CATALOG_URI, id);
                    // The notification goes to the item URI. Cursors opened on the collection
                    // still receive it because they watch descendants.
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 3: {
                long id = db.insert("providers", "provider_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.Providers.PROVIDERS_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 5: {
                long id = db.insert("repository", "repository_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.Repository.REPOSITORY_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 7: {
                // Same table that the query path with code 7 reads.
                long id = db.insert("accounts", "_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.Accounts.ACCOUNTS_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 9: {
                long id = db.insert("balances", "_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.Balances.BALANCES_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 11: {
                long id = db.insert("properties", "_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.Properties.PROPERTIES_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 13: {
                long id = db.insert("notifications", "_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.Notifications.NOTIFICATIONS_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 16: {
                long id = db.insert("lastlogs", "_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.LastLogs.LASTLOGS_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            case 18: {
                long id = db.insert("groups", "_id", values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(BalanceContract.Groups.GROUPS_URI, id);
                    resolver.notifyChange(result, null);
                    return result;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached only through a break, i.e. when insert returned an id of zero or less.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        checkSelection(selection);
        String where;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case 1: {
                // A null selection deletes every row in the table.
                count = db.delete("repo_catalog", selection, selectionArgs);
                break;
            }
            // The key is quoted with sqlEscapeString and the caller's selection is wrapped in
            // parentheses. repo_catalog/x with selection "a=? OR b=?" becomes repo_id='x' AND (a=?
            // OR b=?), so the OR stays inside the key filter. selectionArgs still bind only the
            // caller's placeholders.
            case 2: {
                where = "repo_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("repo_catalog", where, selectionArgs);
                break;
            }

            case 3: {
                count = db.delete("providers", selection, selectionArgs);
                break;
            }
            case 4: {
                where = "provider_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("providers", where, selectionArgs);
                break;
            }
            case 5: {
                count = db.delete("repository", selection, selectionArgs);
                break;
            }
            case 6: {
                where = "repository_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("repository", where, selectionArgs);
                break;
            }
            case 7: {
                count = db.delete("accounts", selection, selectionArgs);
                break;
            }
            // Same pattern on _id: accounts/5 becomes _id='5', plus any caller selection.
            case 8: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("accounts", where, selectionArgs);
                break;
            }
            case 9: {
                count = db.delete("balances", selection, selectionArgs);
                break;
            }
            case 10: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("balances", where, selectionArgs);
                break;
            }
            case 11: {
                count = db.delete("properties", selection, selectionArgs);
                break;
            }
            case 12: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("properties", where, selectionArgs);
                break;
            }
            case 13: {
                count = db.delete("notifications", selection, selectionArgs);
                break;
            }
            case 14: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("notifications", where, selectionArgs);
                break;
            }
            case 16: {
                count = db.delete("lastlogs", selection, selectionArgs);
                break;
            }
            case 17: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("lastlogs", where, selectionArgs);
                break;
            }
            case 18: {
                count = db.delete("groups", selection, selectionArgs);
                break;
            }
            case 19: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.delete("groups", where, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Sent once after the switch for any matched path, using the request URI, not per-row
        // URIs.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkSelection(selection);
        String where;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case 1: {
                // A null selection updates every row in the table.
                count = db.update("repo_catalog", values, selection, selectionArgs);
                break;
            }
            // Item path: the escaped key is ANDed with the parenthesised caller selection, exactly
            // as in delete.
            case 2: {
                where = "repo_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("repo_catalog", values, where, selectionArgs);
                break;
            }
            case 3: {
                count = db.update("providers", values, selection, selectionArgs);
                break;
            }
            case 4: {
                where = "provider_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("providers", values, where, selectionArgs);
                break;
            }
            case 5: {
                count = db.update("repository", values, selection, selectionArgs);
                break;
            }
            case 6: {
                where = "repository_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("repository", values, where, selectionArgs);
                break;
            }
            case 7: {
                count = db.update("accounts", values, selection, selectionArgs);
                break;
            }
            case 8: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("accounts", values, where, selectionArgs);
                break;
            }
            case 9: {
                count = db.update("balances", values, selection, selectionArgs);
                break;
            }
            case 10: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("balances", values, where, selectionArgs);
                break;
            }
            case 11: {
                count = db.update("properties", values, selection, selectionArgs);
                break;
            }
            case 12: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("properties", values, where, selectionArgs);
                break;
            }
            case 13: {
                count = db.update("notifications", values, selection, selectionArgs);
                break;
            }
            case 14: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("notifications", values, where, selectionArgs);
                break;
            }
            case 16: {
                count = db.update("lastlogs", values, selection, selectionArgs);
                break;
            }
            case 17: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("lastlogs", values, where, selectionArgs);
                break;
            }
            case 18: {
                count = db.update("groups", values, selection, selectionArgs);
                break;
            }
            case 19: {
                where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) +
                        (!TextUtils.isEmpty(selection) ? " AND " + "(" + selection + ")" : "");
                count = db.update("groups", values, where, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Runs only after a successful update call; if the database throws, the exception
        // propagates and no notification is sent.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Guard shared by query, delete and update. A null selection passes; any ';' throws
     * IllegalArgumentException before the database is touched. Path keys are not checked here:
     * query binds them as arguments and the writers quote them with sqlEscapeString.
     */
    private static void checkSelection(String selection) {
        if (selection != null && selection.contains(";"))
            throw new IllegalArgumentException("Illegal characters in selection");
    }
}
