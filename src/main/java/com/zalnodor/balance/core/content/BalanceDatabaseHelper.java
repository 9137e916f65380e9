/*
 * Defines and migrates the app's SQLite schema for accounts, their balances, properties, logs and
 * notifications, account groups, and the repository and provider catalog tables. The Android
 * framework calls onCreate when the database has no schema yet, and onUpgrade when the stored
 * version is below 11. Both methods use createGroupsTable, which also seeds one group row.
 * onCreate builds the full current schema in one pass. onUpgrade instead applies cumulative steps
 * keyed on the old version, so steps a database has already passed are skipped.
 */
package com.zalnodor.balance.core.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class BalanceDatabaseHelper extends SQLiteOpenHelper
{
    public BalanceDatabaseHelper(Context context)
    {
        // Null selects the default cursor factory. Raising 11 makes onUpgrade run on existing
        // installs. No branch there tests for old versions 9 or 10, so a new step needs its own
        // test on the prior number.
        super(context, "balance.db", null, 11);
    }

    public final void onCreate(SQLiteDatabase db)
    {
        // The SQL for repo_catalog, repository and providers is identical to the copies rebuilt in
        // onUpgrade's below-7 step. A schema edit made here has to be repeated there.
        db.execSQL("CREATE TABLE repo_catalog (_id INTEGER PRIMARY KEY, repo_id TEXT, md5 TEXT " + ");");
        db.execSQL("CREATE TABLE repository (_id INTEGER PRIMARY KEY, repository_name TEXT, repository_md5 TEXT, repository_id TEXT, " + "repository_parent_id TEXT, repository_repo_id TEXT, repository_type TEXT, repository_xml TEXT, repository_icon TEXT, repository_order INTEGER DEFAULT 100, repository_flag INTEGER, repository_update_time INTEGER DEFAULT 0, repository_key_words TEXT " + ");");
        db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, provider_md5 TEXT, provider_id TEXT, provider_data TEXT " + ");");
        // This statement and the balances, properties, lastlogs and notifications statements below
        // match onUpgrade's below-5 block word for word. account_group defaults to 1, which is the
        // _id the seeded group row receives in a new groups table.
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_provider_type TEXT, account_login TEXT, account_password TEXT, account_status INTEGER DEFAULT 0, " + "account_refresh_interval_1 INTEGER DEFAULT -1, account_refresh_interval_2 INTEGER DEFAULT -1, account_refresh_interval_3 INTEGER DEFAULT -1, account_refresh_interval_4 INTEGER DEFAULT 0, " + "account_update_network_status INTEGER DEFAULT 0, account_parent_account_id INTEGER DEFAULT -1, account_sub_account_id TEXT, account_group INTEGER DEFAULT 1, account_icon_id TEXT, account_name TEXT, account_tarif_plan TEXT DEFAULT '', " + "account_update_time INTEGER DEFAULT 0, account_real_update_time INTEGER DEFAULT 0, account_next_update_time INTEGER DEFAULT 0, account_order_index INTEGER, " + "account_balance_0 INTEGER, account_balance_1 INTEGER, account_balance_2 INTEGER, account_balance_3 INTEGER, account_balance_4 INTEGER, " + "account_balance_5 INTEGER, account_balance_6 INTEGER, account_balance_7 INTEGER, account_balance_8 INTEGER, account_balance_9 INTEGER, " + "account_balance_10 INTEGER, account_error_message TEXT " + ");");
        // balance_account_id carries no foreign key, so the schema itself never removes balances
        // when their account row is deleted. The delta columns come in minus/plus pairs numbered 1
        // to 7, all defaulting to 0.0.
        db.execSQL("CREATE TABLE balances (_id INTEGER PRIMARY KEY, balance_account_id INTEGER, balance_id TEXT, balance_name TEXT, balance_update_time INTEGER, balance_status INTEGER DEFAULT 0, balance_type INTEGER DEFAULT 0, " + "balance_value_double REAL, balance_value_string TEXT, balance_units TEXT, balance_units_orientation INTEGER DEFAULT 0, balance_format TEXT, " + "balance_fractional INTEGER DEFAULT 1, balance_color INTEGER DEFAULT 0, balance_delta_minus_1 REAL DEFAULT 0.0, balance_delta_plus_1 REAL DEFAULT 0.0, " + "balance_delta_minus_2 REAL DEFAULT 0.0, balance_delta_plus_2 REAL DEFAULT 0.0, balance_delta_minus_3 REAL DEFAULT 0.0, balance_delta_plus_3 REAL DEFAULT 0.0, " + "balance_delta_minus_4 REAL DEFAULT 0.0, balance_delta_plus_4 REAL DEFAULT 0.0, balance_delta_minus_5 REAL DEFAULT 0.0, balance_delta_plus_5 REAL DEFAULT 0.0, " + "balance_delta_minus_6 REAL DEFAULT 0.0, balance_delta_plus_6 REAL DEFAULT 0.0, " + "balance_delta_minus_7 REAL DEFAULT 0.0, balance_delta_plus_7 REAL DEFAULT 0.0 " + ");");
        db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY, property_account_id INTEGER, property_name TEXT, property_value TEXT " + ");");
        // Goes through the shared helper so a fresh database gets the same seed row as an upgraded
        // one.
        createGroupsTable(db);
        db.execSQL("CREATE TABLE lastlogs (_id INTEGER PRIMARY KEY, lastlog_account_id INTEGER, lastlog_log TEXT " + ");");
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, " + "notification_status INTEGER, " + "notification_account_id INTEGER, " + "notification_balance_id INTEGER, " + "notification_type INTEGER, " + "notification_condition_1 TEXT, " + "notification_condition_2 TEXT, " + "notification_condition_3 TEXT, " + "notification_action INTEGER, " + "notification_action_data_1 TEXT, " + "notification_action_data_2 TEXT, " + "notification_action_data_3 TEXT " + ");");
    }

    /**
     * Blocks run in ascending order, and each applies to every older version. Upgrading from 6
     * runs the below-7, below-8 and below-9 blocks, while upgrading from 3 runs all five.
     * newVersion is never read. The framework wraps this call in a transaction, so a failing
     * statement rolls back every step and keeps the old version number.
     */
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 5)
        {
            // Databases older than 5 get the accounts table already in its current form, including
            // account_group and account_icon_id. That is why the later ALTER statements are
            // guarded by oldVersion >= 5: adding an existing column would throw.
            db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_provider_type TEXT, account_login TEXT, account_password TEXT, account_status INTEGER DEFAULT 0, " + "account_refresh_interval_1 INTEGER DEFAULT -1, account_refresh_interval_2 INTEGER DEFAULT -1, account_refresh_interval_3 INTEGER DEFAULT -1, account_refresh_interval_4 INTEGER DEFAULT 0, " + "account_update_network_status INTEGER DEFAULT 0, account_parent_account_id INTEGER DEFAULT -1, account_sub_account_id TEXT, account_group INTEGER DEFAULT 1, account_icon_id TEXT, account_name TEXT, account_tarif_plan TEXT DEFAULT '', " + "account_update_time INTEGER DEFAULT 0, account_real_update_time INTEGER DEFAULT 0, account_next_update_time INTEGER DEFAULT 0, account_order_index INTEGER, " + "account_balance_0 INTEGER, account_balance_1 INTEGER, account_balance_2 INTEGER, account_balance_3 INTEGER, account_balance_4 INTEGER, " + "account_balance_5 INTEGER, account_balance_6 INTEGER, account_balance_7 INTEGER, account_balance_8 INTEGER, account_balance_9 INTEGER, " + "account_balance_10 INTEGER, account_error_message TEXT " + ");");
            db.execSQL("CREATE TABLE balances (_id INTEGER PRIMARY KEY, balance_account_id INTEGER, balance_id TEXT, balance_name TEXT, balance_update_time INTEGER, balance_status INTEGER DEFAULT 0, balance_type INTEGER DEFAULT 0, " + "balance_value_double REAL, balance_value_string TEXT, balance_units TEXT, balance_units_orientation INTEGER DEFAULT 0, balance_format TEXT, " + "balance_fractional INTEGER DEFAULT 1, balance_color INTEGER DEFAULT 0, balance_delta_minus_1 REAL DEFAULT 0.0, balance_delta_plus_1 REAL DEFAULT 0.0, " + "balance_delta_minus_2 REAL DEFAULT 0.0, balance_delta_plus_2 REAL DEFAULT 0.0, balance_delta_minus_3 REAL DEFAULT 0.0, balance_delta_plus_3 REAL DEFAULT 0.0, " + "balance_delta_minus_4 REAL DEFAULT 0.0, balance_delta_plus_4 REAL DEFAULT 0.0, balance_delta_minus_5 REAL DEFAULT 0.0, balance_delta_plus_5 REAL DEFAULT 0.0, " + "balance_delta_minus_6 REAL DEFAULT 0.0, balance_delta_plus_6 REAL DEFAULT 0.0, " + "balance_delta_minus_7 REAL DEFAULT 0.0, balance_delta_plus_7 REAL DEFAULT 0.0 " + ");");
            db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY, property_account_id INTEGER, property_name TEXT, property_value TEXT " + ");");
            db.execSQL("CREATE TABLE lastlogs (_id INTEGER PRIMARY KEY, lastlog_account_id INTEGER, lastlog_log TEXT " + ");");
            db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, " + "notification_status INTEGER, " + "notification_account_id INTEGER, " + "notification_balance_id INTEGER, " + "notification_type INTEGER, " + "notification_condition_1 TEXT, " + "notification_condition_2 TEXT, " + "notification_condition_3 TEXT, " + "notification_action INTEGER, " + "notification_action_data_1 TEXT, " + "notification_action_data_2 TEXT, " + "notification_action_data_3 TEXT " + ");");
        }

        if (oldVersion < 6) {
            // Runs for every database older than 6, including one whose tables were just made by
            // the block above.
            createGroupsTable(db);

            // The accounts table made by the step below version 5 already has this column and the
            // one added below version 7.
            if (oldVersion >= 5)
                db.execSQL("ALTER TABLE accounts ADD COLUMN account_group INTEGER DEFAULT 1;");
        }

        if (oldVersion < 7) {
            // IF EXISTS keeps these drops from failing when a table is absent, for example
            // repository on a database just built by the below-5 block. Any catalog rows stored
            // before are discarded.
            db.execSQL("DROP TABLE IF EXISTS repositories");
            db.execSQL("DROP TABLE IF EXISTS repository");
            db.execSQL("DROP TABLE IF EXISTS providers");
            db.execSQL("DROP TABLE IF EXISTS icons");

            db.execSQL("CREATE TABLE repo_catalog (_id INTEGER PRIMARY KEY, repo_id TEXT, md5 TEXT " + ");");
            db.execSQL("CREATE TABLE repository (_id INTEGER PRIMARY KEY, repository_name TEXT, repository_md5 TEXT, repository_id TEXT, " + "repository_parent_id TEXT, repository_repo_id TEXT, repository_type TEXT, repository_xml TEXT, repository_icon TEXT, repository_order INTEGER DEFAULT 100, repository_flag INTEGER, repository_update_time INTEGER DEFAULT 0, repository_key_words TEXT " + ");");
            db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, provider_md5 TEXT, provider_id TEXT, provider_data TEXT " + ");");

            // Only accounts tables from versions 5 and 6 reach this line without the column.
            if (oldVersion >= 5)
                db.execSQL("ALTER TABLE accounts ADD COLUMN account_icon_id TEXT;");
        }

        if (oldVersion < 8) {
            // Copies each row's fifth delta pair into the seventh, replacing the 0.0 default. For
            // example, a row with balance_delta_minus_5 = -2.5 ends with balance_delta_minus_7 =
            // -2.5. On a database from before 5, the balances table was just created empty, so
            // nothing changes.
            db.execSQL("UPDATE balances SET balance_delta_minus_7 = balance_delta_minus_5");
            db.execSQL("UPDATE balances SET balance_delta_plus_7 = balance_delta_plus_5");
        }

        if (oldVersion < 9) {
            // Removes only rows matching both this name and id 5021; rows sharing just one of the
            // two stay.
            db.execSQL("DELETE FROM repository WHERE repository_name = 'Мегафон (Личный кабинет)' AND repository_id = '5021'");
        }
    }

    /**
     * Inserts one row with an empty name and the default order index 0. Because the table is new
     * and empty, SQLite gives that row _id 1, matching the account_group default. CREATE TABLE has
     * no IF NOT EXISTS, so calling this where groups already exists throws.
     */
    private static void createGroupsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, group_name TEXT, group_order_index INTEGER DEFAULT 0);");
        db.execSQL("INSERT INTO groups (group_name) VALUES ('')");
    }
}
