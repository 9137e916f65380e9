/*
 * Exposes the app's SQLite tables through content URIs under a single authority, using the static
 * matcher to turn each path into a table. The delete, update and query methods map the URI to a
 * table. For item URIs of the form table/name, they narrow the rows with a name=? clause whose
 * argument is the last path segment, placed ahead of the caller's arguments by prependArg. Insert
 * accepts only collection URIs and returns the new row's URI. Writes notify observers, and query
 * registers its cursor on the queried URI, so open cursors can hear about later changes on that
 * URI.
 */
package com.zalnodor.balance.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class BalanceProvider extends ContentProvider {
    /**
     * Maps the path to an integer code: odd codes mean a whole table, and the following even code
     * means one row named by the final segment. Codes 7 to 14 are registered, but no method has a
     * case for them, so those URIs reach each default branch and throw IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Null until onCreate runs, and every operation asks it for a database, so none of them can
     * work before onCreate.
     */
    private DatabaseHelper dbHelper;

    static {
        // -1 is the code match returns for a URI that fits no pattern, and every switch below
        // sends it to its default branch.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "repositories", 1);
        // * matches exactly one segment of any text, so repositories/abc matches and
        // repositories/abc/def does not. The segment is read back as getPathSegments().get(1),
        // since index 0 is the table name.
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "repositories/*", 2);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "providers", 3);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "providers/*", 4);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "icons", 5);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "icons/*", 6);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "accounts", 7);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "accounts/*", 8);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "balances", 9);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "balances/*", 10);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "notifications", 11);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "notifications/*", 12);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "properties", 13);
        uriMatcher.addURI("com.zalnodor.balance.BalanceProvider", "properties/*", 14);
    }

    /**
     * Puts arg first because item URIs start the where clause with name=?, so that placeholder
     * binds before any placeholder in the caller's selection. Example: arg "abc" with {"1"} gives
     * {"abc","1"}; with null or an empty array it gives {"abc"}.
     */
    private static String[] prependArg(String arg, String[] selectionArgs) {
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{arg};
        }
        String[] result = new String[selectionArgs.length + 1];
        result[0] = arg;
        System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
        return result;
    }

    /**
     * Returns the number of rows removed, and notifies observers of uri even when that number is
     * zero.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        String where;
        String[] args;
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "repositories";
                where = selection;
                args = selectionArgs;
                break;
            case 2:
                // Example: repositories/abc with selection "enabled=?" and args {"1"} gives where
                // "name=? AND (enabled=?)" and args {"abc","1"}; with no selection, where is just
                // "name=?" with {"abc"}. The parentheses keep an OR inside the caller's selection
                // from escaping the name filter.
                String repositoryName = uri.getPathSegments().get(1);
                table = "repositories";
                StringBuilder sb = new StringBuilder().append("name=?");
                if (!TextUtils.isEmpty(selection)) {
                    selection = new StringBuilder(" AND (").append(selection).append(')').toString();
                } else {
                    selection = "";
                }
                where = sb.append(selection).toString();
                args = prependArg(repositoryName, selectionArgs);
                break;
            case 3:
                table = "providers";
                where = selection;
                args = selectionArgs;
                break;
            case 4:
                String providerName = uri.getPathSegments().get(1);
                table = "providers";
                StringBuilder sb1 = new StringBuilder().append("name=?");
                if (!TextUtils.isEmpty(selection)) {
                    selection = new StringBuilder(" AND (").append(selection).append(')').toString();
                } else {
                    selection = "";
                }
                where = sb1.append(selection).toString();
                args = prependArg(providerName, selectionArgs);
                break;
            case 5:
                table = "icons";
                where = selection;
                args = selectionArgs;
                break;
            case 6:
                String iconName = uri.getPathSegments().get(1);
                table = "icons";
                StringBuilder sb2 = new StringBuilder().append("name=?");
                if (!TextUtils.isEmpty(selection)) {
                    selection = new StringBuilder(" AND (").append(selection).append(')').toString();
                } else {
                    selection = "";
                }
                where = sb2.append(selection).toString();
                args = prependArg(iconName, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null where on a collection URI deletes every row of the table.
        int count = db.delete(table, where, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the three collection URIs are accepted; item URIs such as providers/abc fall to the
     * default branch and throw. The new row's id is appended to the table's content URI, and that
     * URI, not the one passed in, is both notified and returned.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        Long.valueOf(System.currentTimeMillis());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri resultUri = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                // db.insert returns -1 when the row could not be written, so any id not above zero
                // becomes an SQLException. Passing "name" as the null-column hack lets empty
                // initialValues still insert a row, with name set to NULL.
                long repositoryId = db.insert("repositories",
                        "name", initialValues);
                if (repositoryId > 0) {
                    resultUri = ContentUris.withAppendedId(
                            RepositoryUris.CONTENT_URI,
                            repositoryId
                    );
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    return resultUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            case 3:
                long providerId = db.insert("providers",
                        "name", initialValues);
                if (providerId > 0) {
                    resultUri = ContentUris.withAppendedId(
                            ProviderUris.CONTENT_URI,
                            providerId
                    );
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    return resultUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            case 5:
                long iconId = db.insert("icons",
                        "name", initialValues);
                if (iconId > 0) {
                    resultUri = ContentUris.withAppendedId(
                            IconUris.CONTENT_URI,
                            iconId
                    );
                    getContext().getContentResolver().notifyChange(resultUri, null);
                    return resultUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only builds the helper; returning true tells the platform the provider loaded.
     */
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Here the name filter is added with appendWhere, and the builder ANDs the caller's selection
     * onto it when it runs, so args must still begin with the name.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String table;
        String[] args;
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "repositories";
                args = selectionArgs;
                queryBuilder.setTables(table);
                break;
            case 2:
                table = "repositories";
                // Example: repositories/abc with selection "enabled=?" and args {"1"} returns rows
                // matching both name and enabled, bound to {"abc","1"}.
                args = prependArg(uri.getPathSegments().get(1), selectionArgs);
                queryBuilder.setTables(table);
                queryBuilder.appendWhere("name=?");
                break;
            case 3:
                table = "providers";
                args = selectionArgs;
                queryBuilder.setTables(table);
                break;
            case 4:
                table = "providers";
                args = prependArg(uri.getPathSegments().get(1), selectionArgs);
                queryBuilder.setTables(table);
                queryBuilder.appendWhere("name=?");
                break;
            case 5:
                table = "icons";
                args = selectionArgs;
                queryBuilder.setTables(table);
                break;
            case 6:
                table = "icons";
                args = prependArg(uri.getPathSegments().get(1), selectionArgs);
                queryBuilder.setTables(table);
                queryBuilder.appendWhere("name=?");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A null or empty sort order falls back to the highest _ID first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "_ID DESC";
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(sqLiteDatabase, projection, selection, args, null,
                null, sortOrder);
        cursor.getCount();
        // Ties the cursor to the requested URI, so notifyChange from delete or update on that URI
        // can tell the cursor's users to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Uses the same URI-to-table mapping and name filter as delete; a null where on a collection
     * URI updates every row. Returns the changed-row count and notifies observers of uri whatever
     * that count is.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        String where;
        String[] args;
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "repositories";
                where = selection;
                args = selectionArgs;
                break;
            case 2:
                String repositoryName = uri.getPathSegments().get(1);
                table = "repositories";
                StringBuilder sb = new StringBuilder().append("name=?");
                if (!TextUtils.isEmpty(selection)) {
                    selection = new StringBuilder(" AND (").append(selection).append(')').toString();
                } else {
                    selection = "";
                }
                where = sb.append(selection).toString();
                args = prependArg(repositoryName, selectionArgs);
                break;
            case 3:
                table = "providers";
                where = selection;
                args = selectionArgs;
                break;
            case 4:
                String providerName = uri.getPathSegments().get(1);
                table = "providers";
                StringBuilder sb1 = new StringBuilder().append("name=?");
                if (!TextUtils.isEmpty(selection)) {
                    selection = new StringBuilder(" AND (").append(selection).append(')').toString();
                } else {
                    selection = "";
                }
                where = sb1.append(selection).toString();
                args = prependArg(providerName, selectionArgs);
                break;
            case 5:
                table = "icons";
                where = selection;
                args = selectionArgs;
                break;
            case 6:
                String iconName = uri.getPathSegments().get(1);
                table = "icons";
                StringBuilder sb2 = new StringBuilder().append("name=?");
                if (!TextUtils.isEmpty(selection)) {
                    selection = new StringBuilder(" AND (").append(selection).append(')').toString();
                } else {
                    selection = "";
                }
                where = sb2.append(selection).toString();
                args = prependArg(iconName, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.update(table, values, where, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
