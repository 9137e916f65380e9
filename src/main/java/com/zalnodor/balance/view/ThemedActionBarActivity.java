/*
 * Before the standard onCreate runs, picks the theme from the application settings and applies the
 * saved locale to the application's resources, then adjusts the window and action bar. onStart and
 * onStop keep the application's activity counter in step, and attachBaseContext adds the
 * Calligraphy font wrapper only for a light theme. Subclasses get a dark variant by overriding
 * useDarkTheme.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.WindowManager;

import com.zalnodor.balance.BalanceApplication;
import com.zalnodor.balance.R;
import com.zalnodor.balance.VersionUtils;
import com.zalnodor.balance.core.BaseActivity;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppSettings;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity that applies the theme and locale chosen in the application settings.
 */
public abstract class ThemedActionBarActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context appContext = getApplicationContext();

        int lastRun = AccountPrefs.getLastRunVersion(this);
        // Stays 0 if the package lookup fails, which rules out the first branch below.
        int current = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            current = info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        // Theme "1" replaces the saved setting only when a previous run was recorded with a lower
        // version code and the installed code is 209.
        if (lastRun != 0 && lastRun < current && current == 209) {
            // The theme is set before super.onCreate so that views built during creation use it.
            super.setTheme(AppUtils.getThemeResource("1", useDarkTheme()));
        } else {
            super.setTheme(AppUtils.getThemeResource(AppSettings.getInstance(appContext).getApplicationTheme(), useDarkTheme()));
        }

        String locale = AppSettings.getInstance(getApplicationContext()).getApplicationLocal();

        // Any saved value other than "default" is taken as a language code and becomes both the
        // JVM default locale and the locale of the application's resources.
        if (!"default".equals(locale)) {
            Context context = getApplicationContext();
            Locale myLocale;
            if ("default".equals(locale)) {
                myLocale = Locale.getDefault();
            } else {
                myLocale = new Locale(locale);
            }
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        }
        super.onCreate(savedInstanceState);

        if (VersionUtils.hasLollipop()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (AppUtils.isLightTheme(appContext)) {
                // Light themes get a flat action bar.
                actionBar.setElevation(0.0f);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the decrement in onStop, so the count covers activities between start and
        // stop.
        BalanceApplication.incrementActivityCount();
    }

    @Override
    protected void onStop() {
        super.onStop();

        BalanceApplication.decrementActivityCount();
    }

    protected boolean useDarkTheme() {
        return false;
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = AppUtils.isLightTheme(newBase) ? CalligraphyContextWrapper.wrap(newBase) : newBase;
        super.attachBaseContext(newBase);
    }
}
