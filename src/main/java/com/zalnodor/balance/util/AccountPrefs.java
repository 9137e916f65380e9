/*
 * Persists one account and assorted app and widget state in the default SharedPreferences, each
 * value under a fixed string key. saveAccount and loadAccount are the two halves of a round trip:
 * numbers are stored as decimal strings, the refresh-hour bitmask as a "#"-separated list of
 * hours, and the network mask as two booleans. resetAccount writes the defaults that loadAccount
 * then reads back. Most other methods get or set a single key; provider lists are stored as
 * comma-joined strings and widget settings are keyed by widget id.
 */
package com.zalnodor.balance.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.operators.PhoneCheckerRegistry;
import com.zalnodor.balance.core.operators.PhoneNumber;
import com.zalnodor.balance.widget.WidgetConfig;

import java.util.List;

public final class AccountPrefs {

    /**
     * Keys of the account settings. The login and password keys, which resetAccount, saveAccount
     * and loadAccount also use, are not in this array.
     */
    public static final String[] ACCOUNT_KEYS = new String[]{
            "accountId",
            "accountName",
            "accountProvider",
            "accountRefreshInterval",
            "accountRefreshSchedule",
            "updateByWifi",
            "updateBy3G",
            "accountRefreshIntervalAfterCall",
            "accountRefreshIntervalAfterSms",
            "balanceChangesMode",
            "balanceChangesShowMode",
            "accountIconUrl",
    };

    /**
     * Writes a default for every account key plus login and password, so a following loadAccount
     * yields id 0, an empty name, interval 10800, no scheduled hours, Wi-Fi only, and -1 for both
     * post-call and post-SMS intervals.
     */
    public static void resetAccount(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();

        editor.putInt("accountId", 0);
        editor.putString("accountName", "");
        // getLastProviderType is static, so this works even before an AppSettings instance exists;
        // it returns whatever AppSettings.loadPreferences last loaded (default "10000"), and null
        // if nothing has been loaded yet in this process.
        editor.putString("accountProvider", AppSettings.getInstance().getLastProviderType());
        editor.putString("account_login", "");
        editor.putString("account_password", "");
        editor.putString("accountRefreshInterval", "10800");
        editor.putString("accountRefreshSchedule", "");
        editor.putBoolean("updateByWifi", true);
        editor.putBoolean("updateBy3G", false);
        editor.putString("accountRefreshIntervalAfterCall", "-1");
        editor.putString("accountRefreshIntervalAfterSms", "-1");
        editor.putString("balanceChangesMode", "2");
        editor.putString("balanceChangesShowMode", "0");
        editor.putString("accountIconUrl", "");

        // commit writes synchronously, so a loadAccount made right after this call already sees
        // the defaults.
        editor.commit();
    }

    /**
     * Stores each field in the string or boolean form that loadAccount parses back.
     * balanceChangesMode and balanceChangesShowMode are not written here, so they keep whatever
     * resetAccount or other code stored.
     */
    public static void saveAccount(final Context context, final Account account) {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();

        editor.putInt("accountId", account.getId());
        editor.putString("accountName", account.getName());
        // Concatenation turns a null provider type into the text "null" rather than storing null.
        editor.putString("accountProvider", account.getProviderType() + "");
        editor.putString("account_login", account.getLogin());
        editor.putString("account_password", account.getPassword());
        editor.putString("accountRefreshInterval", account.getRefreshInterval() + "");
        // For example, refresh hours with bits 3 and 14 set are stored as "3#14#".
        editor.putString("accountRefreshSchedule", scheduleToString(account.getRefreshHours()));
        // Network status value 2 maps to the Wi-Fi flag and value 1 to the 3G flag. loadAccount
        // ORs them back, so a status of 3 round-trips as both flags true, and other bits are not
        // kept.
        editor.putBoolean("updateByWifi", (account.getNetworkStatus() & 2) != 0);
        editor.putBoolean("updateBy3G", (account.getNetworkStatus() & 1) != 0);
        editor.putString("accountRefreshIntervalAfterCall", account.getRefreshIntervalAfterCall() + "");
        editor.putString("accountRefreshIntervalAfterSms", account.getRefreshIntervalAfterSms() + "");
        editor.putString("accountIconUrl", account.getIconId());
        // Save all
        editor.commit();
    }

    /**
     * Builds an account from the stored account preferences.
     *
     * @return Created Account object
     */
    public static Account loadAccount(final Context context) {
        // A fresh Account supplies the starting values that the provider comparison and the
        // network ORing below build on.
        final Account acc = new Account();

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        acc.setId(settings.getInt("accountId", 0));
        acc.setName(settings.getString("accountName", ""));
        final String accountProvider = settings.getString("accountProvider", "0");
        // Compares against the freshly built Account's provider type, so the tariff plan is cleared unless
        // the default provider type already equals the stored provider.
        if (!accountProvider.equals(acc.getProviderType())) {
            acc.setTariffPlan("");
        }
        acc.setProviderType(accountProvider);
        acc.setLogin(settings.getString("account_login", ""));
        // Only for provider type "10000", which is also AppSettings' default last provider type.
        // The login is parsed as a phone number, and an empty name is replaced by the label of the
        // checker found for it, but only when that checker reports it is supported.
        if ("10000".equals(accountProvider)) {
            final PhoneNumber number = PhoneNumber.parse(acc.getLogin());
            if (number != null) {
                final PhoneChecker checker = PhoneCheckerRegistry.find(number);
                if (checker != null && checker.isSupported() && TextUtils.isEmpty(acc.getName())) {
                    acc.setName(checker.getLabel());
                }
            }
        }

        acc.setPassword(settings.getString("account_password", ""));
        // Integer.parseInt throws NumberFormatException on non-numeric text; resetAccount and
        // saveAccount only ever write decimal text under this key.
        acc.setRefreshInterval(Integer.parseInt(settings.getString("accountRefreshInterval", "0")));

        // convert scheduling string to flags
        final String scheduleValue = settings.getString("accountRefreshSchedule", "");
        // split drops trailing empty strings, so "3#14#" gives ["3", "14"] and flags 8 | 16384 =
        // 16392. An empty value splits to a single empty string, which the isEmpty check skips,
        // leaving 0.
        final String[] split = scheduleValue.split("#");
        int scheduleFlags = 0;
        for (String s : split) {
            if (!TextUtils.isEmpty(s)) {
                scheduleFlags |= 1 << Integer.parseInt(s);
            }
        }
        acc.setRefreshHours(scheduleFlags);

        // Bits are ORed onto the fresh Account's status, so these checks can only add bits. The
        // defaults (Wi-Fi on, 3G off) match what resetAccount writes.
        if (settings.getBoolean("updateByWifi", true))
            acc.setNetworkStatus(acc.getNetworkStatus() | 0x02);

        if (settings.getBoolean("updateBy3G", false))
            acc.setNetworkStatus(acc.getNetworkStatus() | 0x01);

        acc.setRefreshIntervalAfterCall(Integer.parseInt(settings.getString("accountRefreshIntervalAfterCall", "-1")));
        acc.setRefreshIntervalAfterSms(Integer.parseInt(settings.getString("accountRefreshIntervalAfterSms", "-1")));
        acc.setIconId(settings.getString("accountIconUrl", ""));

        return acc;
    }

    /**
     * Only bits 0 to 23 are read, one per hour of the day. Each set bit appends its hour followed
     * by "#", so flags 0 give an empty string, and the trailing "#" is dropped again by split in
     * loadAccount.
     */
    private static String scheduleToString(int scheduleFlags) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            if ((scheduleFlags & (1 << i)) != 0) {
                sb.append(i);
                sb.append("#");
            }
        }
        return sb.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Other params store
    ///////////////////////////////////////////////////////////////////////////
    public static int getLastRunVersion(final Context context) {
        // Returns 0 when no version has been stored, e.g. on the first run.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt("lastRunVersion", 0);
    }

    public static void setLastRunVersion(final Context context, final int version) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastRunVersion", version);
        editor.commit();
    }

    public static void setLastRepoUpdateVersion(final Context context, final int value) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastRepoUpdateVersion", value);
        editor.commit();
    }

    /**
     * Reverses setAddedProviders: a stored "a,b" splits back into two entries. An absent or empty
     * value returns an empty array rather than "".split(","), which would give one empty entry.
     */
    public static String[] getAddedProviders(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String addedProviders = settings.getString("addedProviders", "");
        if (addedProviders == null || TextUtils.isEmpty(addedProviders)) {
            return new String[0];
        } else {
            return addedProviders.split(",");
        }
    }

    /**
     * Joins the entries with commas and no trailing separator; an empty list stores "", which
     * getAddedProviders reads as no providers. An entry that itself contains a comma comes back as
     * separate entries.
     */
    public static void setAddedProviders(final Context context, final List<String> list) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("addedProviders", sb.toString());
        editor.commit();
    }

    /**
     * Same format and empty handling as getAddedProviders, under the updatedProviders key.
     */
    public static String[] getUpdatedProviders(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String updatedProviders = settings.getString("updatedProviders", "");
        if (updatedProviders == null || TextUtils.isEmpty(updatedProviders)) {
            return new String[0];
        } else {
            return updatedProviders.split(",");
        }
    }

    /**
     * Same join as setAddedProviders; the result pairs with getUpdatedProviders.
     */
    public static void setUpdatedProviders(final Context context, final List<String> list) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("updatedProviders", sb.toString());
        editor.commit();
    }

    /**
     * A widget's entry may hold an int or a string. getInt throws ClassCastException when the
     * value is a string; the empty catch absorbs it, leaving -1 so the string path is taken. A
     * stored int such as 5 becomes "5", so WidgetConfig.parse receives text on both paths, and ""
     * when there is no entry.
     */
    public static WidgetConfig loadWidgetBalance(final Context context, final int widgetId) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String text;
        int value = -1;
        try {
            value = settings.getInt("BalanceByWidget_" + widgetId, -1);
        } catch (Exception e) {
        }
        if (value == -1) {
            text = settings.getString("BalanceByWidget_" + widgetId, "");
            return WidgetConfig.parse(text);
        } else {
            text = String.valueOf(value);
            return WidgetConfig.parse(text);
        }
    }

    /**
     * Stores the text form of WidgetConfig, which loadWidgetBalance's string path hands to
     * WidgetConfig.parse. There is one key per widget id, so saving the same id again overwrites
     * it.
     */
    public static void saveWidgetBalance(final Context context, final WidgetConfig widgetInfo) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("BalanceByWidget_" + widgetInfo.getWidgetId(), widgetInfo.toString());
        editor.commit();
    }

    /**
     * After removal, loadWidgetBalance for this id parses an empty string.
     */
    public static void removeWidgetBalance(final Context context, final int widgetId) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove("BalanceByWidget_" + widgetId);
        editor.commit();
    }

    /**
     * Until a setter stores a value, the widget defaults are gamma 1, alpha 3 and balance margin
     * 1.
     */
    public static int getLastWidgetGamma(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final int lastGamma = settings.getInt("lastWidgetGamma", 1);
        return lastGamma;
    }

    public static void setLastWidgetGamma(final Context context, final int gamma) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastWidgetGamma", gamma);
        editor.commit();
    }

    public static int getLastWidgetAlpha(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final int lastAlpha = settings.getInt("lastWidgetAlpha", 3);
        return lastAlpha;
    }

    public static void setLastWidgetAlpha(final Context context, final int alpha) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastWidgetAlpha", alpha);
        editor.commit();
    }

    public static void setLastWidgetChangesMode(final Context context, final int mode) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastWidgetChangesMode", mode);
        editor.commit();
    }

    public static void setLastWidgetChangesShowMode(final Context context, final int mode) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastWidgetChangesShowMode", mode);
        editor.commit();
    }

    public static int getLastBalanceMargin(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final int lastMargin = settings.getInt("lastBalanceMargin", 1);
        return lastMargin;
    }

    public static void setLastBalanceMargin(final Context context, final int margin) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastBalanceMargin", margin);
        editor.commit();
    }

    /**
     * -1 means nothing has been stored and falls back to an index derived from the widgetTextSize
     * preference. Storing -1 through setLastWidgetTextSize therefore also selects that fallback.
     */
    public static int getLastWidgetTextSize(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final int lastTextSize = settings.getInt("lastWidgetTextSize", -1);
        return lastTextSize == -1 ? getDefaultWidgetTextSize(context) : lastTextSize;
    }

    public static void setLastWidgetTextSize(final Context context, final int textSize) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastWidgetTextSize", textSize);
        editor.commit();
    }

    /**
     * 0 means no time has been stored yet.
     */
    public static long getLastSentUsedAccountTime(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final long lastTime = settings.getLong("lastSentUsedAccountTime", 0);
        return lastTime;
    }

    public static void setLastSentUsedAccountTime(final Context context, final long time) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastSentUsedAccountTime", time);
        editor.commit();
    }

    /**
     * Maps the widgetTextSize text to an index: "0.8" gives 0, "0.9" gives 1, and any other
     * number, including the default "1", gives 2. Text that cannot be parsed gives 1. The exact
     * float comparison holds because the parsed text and the literal round to the same float.
     */
    private static int getDefaultWidgetTextSize(Context context) {
        final SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String widgetTextSize = settingsPrefs.getString("widgetTextSize", "1");
        try {
            return (Float.valueOf(widgetTextSize) == 0.8f ? 0 : (Float.valueOf(widgetTextSize) == 0.9f ? 1 : 2));
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Overwrites the value on every call with the current time in milliseconds; getFirstRunTime
     * returns 0 until this has run. This key is separate from the firstStartDate that AppSettings
     * keeps.
     */
    public static void setFirstRunTime(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong("firstRunTime", System.currentTimeMillis());
        editor.commit();
    }

    public static long getFirstRunTime(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong("firstRunTime", 0);
    }

    public static boolean isWebPayDialogShown(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("webPayDialogShown", false);
    }

    /**
     * Sets the flag to true; no method here sets it back to false.
     */
    public static void setWebPayDialogShown(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("webPayDialogShown", true);
        editor.commit();
    }

    public static void markSurveyDone(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk asynchronously, unlike the commit calls used elsewhere in this
        // class.
        sp.edit().putLong("survey_done_inet_by", System.currentTimeMillis()).apply();
    }

    /**
     * Reads the count (0 if absent), adds one and saves it with apply. apply updates the in-memory
     * preferences at once, so getBannerClickCounter sees the new value immediately.
     */
    public static void incrementBannerClickCounter(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final long counter = sp.getLong("banner_click_counter", 0) + 1;
        sp.edit().putLong("banner_click_counter", counter).apply();
    }

    public static long getBannerClickCounter(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("banner_click_counter", 0);
    }

}
