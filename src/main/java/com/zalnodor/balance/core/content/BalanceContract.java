/*
 * Defines the content URIs that clients use to reach BalanceProvider. There is one base URI on the
 * provider's authority, and each nested class is a table or joined view whose URI appends a single
 * path segment to it. Appending a numeric id to one of those URIs addresses one row. The nested
 * classes get the _id and _count column names from BaseColumns.
 */
package com.zalnodor.balance.core.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class BalanceContract {
    public static final Uri BASE_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.zalnodor.balance.BalanceProvider").build();

    public static final class Groups implements BaseColumns {
        public static final Uri GROUPS_URI = Uri.withAppendedPath(BASE_URI, "groups");
    }

    public static final class Notifications implements BaseColumns {
        public static final Uri NOTIFICATIONS_URI = Uri.withAppendedPath(BASE_URI, "notifications");
        /**
         * Read-only join of each notification with its balance and account. The provider accepts
         * it only in query and has no per-id form of it.
         */
        public static final Uri NOTIFICATIONS_WITH_BALANCE_URI = Uri.withAppendedPath(BASE_URI, "notifications_with_balance");
    }

    public static final class LastLogs implements BaseColumns {
        public static final Uri LASTLOGS_URI = Uri.withAppendedPath(BASE_URI, "lastlogs");
    }

    public static final class Properties implements BaseColumns {
        public static final Uri PROPERTIES_URI = Uri.withAppendedPath(BASE_URI, "properties");
    }

    public static final class Balances implements BaseColumns {
        public static final Uri BALANCES_URI = Uri.withAppendedPath(BASE_URI, "balances");
    }

    public static final class Accounts implements BaseColumns{
        public static final Uri ACCOUNTS_URI = Uri.withAppendedPath(BASE_URI, "accounts");
        /**
         * Read-only view of accounts joined with up to eleven linked balances. Appending an id
         * selects one account.
         */
        public static final Uri ACCOUNTS_WITH_BALANCES_URI = Uri.withAppendedPath(BASE_URI, "accounts_with_balances");
    }

    public static final class Providers implements BaseColumns{
        public static final Uri PROVIDERS_URI = Uri.withAppendedPath(BASE_URI, "providers");
    }

    public static final class Repository implements BaseColumns{
        public static final Uri REPOSITORY_URI = Uri.withAppendedPath(BASE_URI, "repository");
    }

    public static final class RepoCatalog implements BaseColumns{
        public static final Uri REPO_CATALOG_URI = Uri.withAppendedPath(BASE_URI, "repo_catalog");
    }

}
