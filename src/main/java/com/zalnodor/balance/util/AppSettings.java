/*
 * Holds app-wide settings in memory, loaded from the default SharedPreferences by loadPreferences
 * and returned by getters. One instance is created lazily by getInstance(Context) using
 * double-checked locking on a volatile field; the no-argument getInstance returns null until that
 * has happened. Several fields are static, so loadPreferences also refreshes values read through
 * static getters such as getLastProviderType, which AccountPrefs.resetAccount uses. Setters that
 * write preferences update the field and commit at once. setApplicationTheme, setWidgetOnClick and
 * the serverOnClick switches change memory only, so the next loadPreferences brings back the
 * stored values.
 */
package com.zalnodor.balance.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppSettings {
    /**
     * volatile so that a thread which skips the lock in getInstance(Context) sees a fully
     * constructed instance.
     */
    private static volatile AppSettings sInstance;
    private int updateAllActionType;
    private int accountOnClick = 0;
    private int widgetOnClick = 0;
    private int widgetIconOnClick = 3;
    private int updateAllOnClick = 0;
    private int minutesViewFormat = 0;
    private boolean networkUse3G = true;
    private boolean networkUseWiFi = true;
    private boolean repositoryNewNotifications = true;
    private boolean repositoryUpdateNotifications = true;
    private boolean additionalAccountForAd;
    private boolean notificationSound = true;
    private boolean showErrorMessage = true;
    private boolean storeReports = true;
    private String activationCodeValue = "";
    private String applicationTheme;
    private String applicationLocal;
    /**
     * Set only by setProBuild and never loaded from preferences, so it is false in each new
     * process until setProBuild runs.
     */
    private static boolean isProBuild;

    /**
     * Static flags with no preference key: they start false in every process and are changed only
     * through their setters.
     */
    private static boolean firstFlag = false;
    private static boolean secondFlag = false;

    /**
     * Время первого запуска
     */
    private static long firstStartDate;

    private static boolean lcdEnabled;

    private static String userCountry;

    private static String lastProviderCountry;
    private static String lastProviderType;

    private static int selectedGroupIndex;
    private long mainRepositoryUpdateDate;
    private long lastShowedAdTime;
    private boolean userSNLoggedIn;
    private String userSNId;
    private int serverOnClick;
    private boolean errorHintShown;


    /**
     * Private, so instances come only from getInstance(Context). Every field is loaded before the
     * instance is published to sInstance.
     */
    private AppSettings(Context context) {
        loadPreferences(context);
    }

    /**
     * Returns null until getInstance(Context) has run at least once in this process.
     */
    public static AppSettings getInstance() {
        return sInstance;
    }

    public static AppSettings getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppSettings.class) {
                // Checked again under the lock so that two threads passing the first check
                // together create only one instance.
                if (sInstance == null) {

                    sInstance = new AppSettings(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Synchronized on the instance, but the static fields it writes are read by static getters
     * without this lock. Each Integer.parseInt here throws NumberFormatException on non-numeric
     * text; only serverOnClick falls back to 0.
     */
    public void loadPreferences(Context context) {
        synchronized (this) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            accountOnClick = Integer.parseInt(settings.getString("accountOnClick", "0"));
            widgetOnClick = Integer.parseInt(settings.getString("widgetOnClick", "0"));
            widgetIconOnClick = Integer.parseInt(settings.getString("widgetIconOnClick", "3"));
            updateAllOnClick = Integer.parseInt(settings.getString("updateAllOnClick", "0"));
            minutesViewFormat = Integer.parseInt(settings.getString("minutesViewFormat", "0"));

            networkUse3G = settings.getBoolean("networkUse3G", true);
            networkUseWiFi = settings.getBoolean("networkUseWiFi", true);
            repositoryNewNotifications = settings.getBoolean("repositoryNewNotifications", true);
            repositoryUpdateNotifications = settings.getBoolean("repositoryUpdateNotifications", true);
            // Goes through the setter, which also commits the value just read back to the same
            // key.
            setAdditionalAccountForAd(context, settings.getBoolean("additionalAccountForAdEnabled", false));


            notificationSound = settings.getBoolean("notificationSound", true);
            showErrorMessage = settings.getBoolean("showErrorMessage", true);
            storeReports = settings.getBoolean("storeReports", true);

            activationCodeValue = settings.getString("activationCode", "");
            applicationTheme = settings.getString("applicationTheme", "1");
            applicationLocal = settings.getString("applicationLocal", "default");

            updateAllActionType = Integer.parseInt(settings.getString("updateAllActionType", "0"));
            // The first load that finds no stored date records the current time and commits it, so
            // later loads and processes return that same timestamp.
            firstStartDate = settings.getLong("firstStartDate", 0);
            if (firstStartDate == 0) {
                firstStartDate = System.currentTimeMillis();
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("firstStartDate", firstStartDate);
                editor.commit();
            }

            lcdEnabled = settings.getBoolean("lcd", false);
            userCountry = settings.getString("userCountry", "ru");
            lastProviderCountry = settings.getString("lastProviderCountry", "repo_unknown");
            lastProviderType = settings.getString("lastProviderType", "10000");
            mainRepositoryUpdateDate = settings.getLong("mainRepositoryUpdateDate", 0);
            selectedGroupIndex = settings.getInt("selectedGroupIndex", 0);
            lastShowedAdTime = settings.getLong("lastShowedAdTime", 0);
            userSNLoggedIn = settings.getBoolean("userSNLoggedIn", false);
            errorHintShown = settings.getBoolean("IS_ERROR_HINT_SHOWN", false);

            // Default is null, so getUserSNId returns null when no id has been stored; after
            // logoutSN, it also returns null once preferences are loaded again.
            userSNId = settings.getString("userSNId", null);
            serverOnClick = parseIntOrZero(settings.getString("serverOnClick", "0"));
        }
    }

    /**
     * Returns 0 for null or non-numeric text; for example, "abc" gives 0.
     */
    private static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public boolean isNetworkUse3G() {
        return networkUse3G;
    }

    public boolean isNetworkUseWiFi() {
        return networkUseWiFi;
    }

    public boolean isRepositoryNewNotifications() {
        return repositoryNewNotifications;
    }

    public boolean isRepositoryUpdateNotifications() {
        return repositoryUpdateNotifications;
    }

    public boolean isAdditionalAccountForAd() {
        return additionalAccountForAd;
    }

    /**
     * Updates memory and commits. loadPreferences also calls this method, so the stored value is
     * written again on every load.
     */
    public void setAdditionalAccountForAd(Context context, boolean additionalAccountForAd) {
        this.additionalAccountForAd = additionalAccountForAd;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("additionalAccountForAdEnabled", additionalAccountForAd);
        editor.commit();
    }

    public boolean isNotificationSound() {
        return notificationSound;
    }

    public boolean isShowErrorMessage() {
        return showErrorMessage;
    }

    public boolean isStoreReports() {
        return storeReports;
    }

    public int getAccountOnClick() {
        return accountOnClick;
    }

    public String getApplicationTheme() {
        return applicationTheme;
    }

    public void setApplicationTheme(String applicationTheme) {
        this.applicationTheme = applicationTheme;
    }

    public String getApplicationLocal() {
        return applicationLocal;
    }

    public int getUpdateAllActionType() {
        return updateAllActionType;
    }

    public int getWidgetOnClick() {
        return widgetOnClick;
    }

    public void setWidgetOnClick(int widgetOnClick) {
        this.widgetOnClick = widgetOnClick;
    }

    public int getWidgetIconOnClick() {
        return widgetIconOnClick;
    }

    public int getUpdateAllOnClick() {
        return updateAllOnClick;
    }

    public int getMinutesViewFormat() {
        return minutesViewFormat;
    }

    public static boolean isSupported() {
        return isProBuild;
    }

    /**
     * Compares the given package name with one fixed name; any other name, or null, clears the
     * flag that isSupported returns.
     */
    public static void setProBuild(final String packageName) {
        isProBuild = "com.zalnodor.balancepro".equals(packageName);
    }

    public String getActivationCode() {
        return activationCodeValue;
    }

    public static boolean isFirstFlag() {
        return firstFlag;
    }

    public static void setFirstFlag(boolean firstFlag) {
        AppSettings.firstFlag = firstFlag;
    }

    public static boolean isSecondFlag() {
        return secondFlag;
    }

    public static void setSecondFlag(boolean secondFlag) {
        AppSettings.secondFlag = secondFlag;
    }

    public static long getFirstStartDate() {
        return firstStartDate;
    }

    public static boolean isLcdEnabled() {
        return lcdEnabled;
    }

    /**
     * Writes the argument, then persists that value.
     */
    public void setLcdEnabled(Context context, boolean lcdEnabled) {
        AppSettings.lcdEnabled = lcdEnabled;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("lcd", AppSettings.lcdEnabled);
        editor.commit();
    }

    public static String getLastProviderType() {
        return lastProviderType;
    }

    /**
     * An instance method that writes a static field, so the new value is visible through the
     * static getter and to AccountPrefs.resetAccount.
     */
    public void setLastProviderType(Context context, String lastProviderType) {
        AppSettings.lastProviderType = lastProviderType;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastProviderType", AppSettings.lastProviderType);
        editor.commit();
    }

    public static String getLastProviderCountry() {
        return lastProviderCountry;
    }

    public void setLastProviderCountry(Context context, String lastProviderCountry) {
        AppSettings.lastProviderCountry = lastProviderCountry;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastProviderCountry", AppSettings.lastProviderCountry);
        editor.commit();
    }

    public long getMainRepositoryUpdateDate() {
        return mainRepositoryUpdateDate;
    }

    /**
     * Updates memory and commits; 0 is what loadPreferences returns when nothing has been stored.
     */
    public void setMainRepositoryUpdateDate(Context context, long mainRepositoryUpdateDate) {
        this.mainRepositoryUpdateDate = mainRepositoryUpdateDate;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("mainRepositoryUpdateDate", mainRepositoryUpdateDate);
        editor.commit();
    }

    public static int getSelectedGroupIndex() {
        return selectedGroupIndex;
    }

    /**
     * Writes the static field and then commits it, in the same way as setLastProviderType.
     */
    public void setSelectedGroupIndex(Context context, int selectedGroupIndex) {
        AppSettings.selectedGroupIndex = selectedGroupIndex;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("selectedGroupIndex", AppSettings.selectedGroupIndex);
        editor.commit();
    }

    public long getLastShowedAdTime() {
        return lastShowedAdTime;
    }

    public void setLastShowedAdTime(Context context, long lastShowedAdTime) {
        this.lastShowedAdTime = lastShowedAdTime;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastShowedAdTime", AppSettings.this.lastShowedAdTime);
        editor.commit();
    }

    public boolean isUserSNLoggedIn() {
        return userSNLoggedIn;
    }
    public String getUserSNId() {
        return userSNId;
    }

    /**
     * Sets both fields before calling saveSNState, which stores the current userSNLoggedIn
     * together with the given id.
     */
    public void loginSN(Context context, String userId) {
        userSNLoggedIn = true;
        userSNId = userId;
        saveSNState(context, userId);
    }

    /**
     * Stores false and a null id. The in-memory userSNId keeps its value until the next
     * loadPreferences reads the stored null back.
     */
    public void logoutSN(Context context) {
        userSNLoggedIn = false;
        saveSNState(context, null);
    }

    /**
     * Reads the login flag from the field rather than taking it as a parameter, so callers must
     * set userSNLoggedIn first, as loginSN and logoutSN do.
     */
    private void saveSNState(Context context, final String userId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("userSNLoggedIn", userSNLoggedIn);
        editor.putString("userSNId", userId);
        editor.commit();
    }

    public void enableServerOnClick(Context context) {
        serverOnClick = 1;
    }

    public void disableServerOnClick(Context context) {
        serverOnClick = 0;
    }

    public boolean isErrorHintShown() {
        return errorHintShown;
    }

    /**
     * Sets the flag to true and commits it; no method here clears it.
     */
    public void setErrorHintShown(Context context) {
        errorHintShown = true;
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("IS_ERROR_HINT_SHOWN", errorHintShown)
                .commit();
    }

    public int getAdditionalAccountCode() {
        if (additionalAccountForAd) {
            return 7;
        } else {
            return 5;
        }
    }
}
