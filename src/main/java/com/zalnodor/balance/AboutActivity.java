/*
 * Shows the About preference screen and keeps its activation preferences in step with the entered
 * activation code. On each resume the screen refreshes the version summary, the rate link and the
 * activation state, and then listens for preference changes until it pauses. An edit to the
 * activation code re-checks that code at once. On pause, AppSettings reloads from preferences so
 * the rest of the app sees the result.
 */
package com.zalnodor.balance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zalnodor.balance.core.util.ActivationCodes;
import com.zalnodor.balance.preferences.PreferenceSupportActivity;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.BrowserUtils;

public class AboutActivity extends PreferenceSupportActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	      ActionBar actionBar = getSupportActionBar();
	      actionBar.setDisplayHomeAsUpEnabled(true);
	      actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public final int getPreferencesResource() {
        return R.xml.about_prefs;
    }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  // Only the action bar's home item is handled here, and it acts like the back button; any
		  // other item goes to the superclass.
		  switch (item.getItemId()) {
			  case android.R.id.home:
				  onBackPressed();
				  return true;
		  }

		  return super.onOptionsItemSelected(item);
	  }

	@Override
    protected void onPause() {
        super.onPause();

        // update app settings
        AppSettings.getInstance(getApplicationContext()).loadPreferences(getApplicationContext());

	    // This pairs with the registration at the end of onResume, so code edits are observed only
	    // while the screen is in the foreground.
	    getPreferenceManagerCompat().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only edits to the activation code react here. Passing true lets result 3 open the pro
		// link from resources.
		if ("activationCode".equals(key)) {
			updateActivationPrefs(true);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        updateActivationPrefs(false);

        Preference aboutVersion = getPreferenceScreenCompat().findPreference("aboutVersion");

        // Set version name
        String versionName = null;
        try {
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        // When the first flag is set, " Reg" is appended to the version name.
        aboutVersion.setSummary(appSettings.isFirstFlag() ? versionName + " Reg" : versionName);

        Preference aboutRateBalanceByIntent = findPreferenceByKey("aboutRate");
        aboutRateBalanceByIntent.setIntent(new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + getPackageName())));

	    getPreferenceManagerCompat().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

	/**
	 * Sets the enabled state of the buy, request and code preferences, and the code's summary,
	 * from the result of ActivationCodes.checkActivationKey. directClick is true only when called
	 * from the change listener.
	 */
	private void updateActivationPrefs(boolean directClick) {
		final Preference buyPro = findPreferenceByKey("aboutBuyPro");
        final Preference activationRequest = findPreferenceByKey("activationRequest");

        final EditTextPreference activationCode = (EditTextPreference) findPreferenceByKey("activationCode");

        String activationKey = null;
        if (!TextUtils.isEmpty(activationCode.getText()))
            activationKey = activationCode.getText().replaceAll("\\ ", "").toUpperCase();
        // When isSupported is true, all three preferences are disabled and the first flag is not
        // touched.
        if (AppSettings.getInstance(getApplicationContext()).isSupported()) {
            buyPro.setEnabled(false);
            activationRequest.setEnabled(false);
            activationCode.setEnabled(false);
        } else {
            boolean correct = false;
            if (TextUtils.isEmpty(activationKey)) {
                buyPro.setEnabled(true);
                activationRequest.setEnabled(true);
                activationCode.setSummary("");
            } else {
                int checkResult = ActivationCodes.checkActivationKey(this, activationKey);
                // Result 1 is the only one that marks the code correct and shows its expiry date.
                // Results 0 and 3 report a wrong code and 2 an expired one; any other value leaves
                // the summary unchanged.
                switch (checkResult) {
                    case 0: {
                        activationRequest.setEnabled(true);
                        activationCode.setSummary(getText(R.string.registration_activation_code_wrong));
                        break;
                    }
                    case 1: {
                    	correct = true;

	                    activationRequest.setEnabled(false);
                        activationCode.setSummary(getText(R.string.registration_activation_code_date) + " " + ActivationCodes.getExpiryDate(activationKey));
                        break;
                    }
                    case 2: {
                        activationRequest.setEnabled(true);
                        activationCode.setSummary(getText(R.string.registration_activation_code_expired));
                        break;
                    }
                    case 3: {
                        activationRequest.setEnabled(true);
	                    activationCode.setSummary(getText(R.string.registration_activation_code_wrong));

	                    if (directClick) {
		                    BrowserUtils.openUrl(this, getString(R.string.balance_by_pro_link));
	                    }

                        break;
                    }

                }
            }

	        // The flag is rewritten on every check, so an empty, wrong or expired code clears a
	        // flag that was set before.
	        AppSettings.getInstance(getApplicationContext()).setFirstFlag(correct);

	        // Buy and request are forced off only while the stored flag reads true after the write
	        // above.
	        if (AppSettings.getInstance(getApplicationContext()).isFirstFlag()) {
                buyPro.setEnabled(false);
                activationRequest.setEnabled(false);
            }
        }
	}
}
