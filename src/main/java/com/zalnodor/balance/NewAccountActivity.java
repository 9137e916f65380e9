/*
 * Edits a new or existing account as a preference screen. The static launchers check an account
 * limit, then open the screen with an account id and a group id. loadAccountFields rebuilds the
 * provider-specific input fields, kept in fieldDescriptors and the "accountPreferences" category,
 * whenever the selected provider changes; if the provider is not available yet it starts a
 * download and reloads when the download broadcast arrives. Every preference change refreshes
 * summaries, may reload the fields, and sets the dirty, accountModified and providerChanged flags.
 * Leaving the screen while dirty asks whether to save; saving checks required fields, resolves the
 * "10000" phone-login type to a concrete provider, then saveAccount writes the account and its
 * extra properties.
 */
package com.zalnodor.balance;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.content.account.PropertyDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Category;
import com.zalnodor.balance.core.operators.PhoneCheckerRegistry;
import com.zalnodor.balance.core.operators.PhoneNumber;
import com.zalnodor.balance.core.operators.PhoneChecker;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.repository.Provider;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.repository.xml.InputXmlElement;
import com.zalnodor.balance.core.util.AnalyticsTracker;
import com.zalnodor.balance.dialog.WebPayDialog;
import com.zalnodor.balance.preferences.AccountPreferenceFactory;
import com.zalnodor.balance.preferences.EditIntegerPreference;
import com.zalnodor.balance.preferences.MultiSelectListPreference;
import com.zalnodor.balance.preferences.PreferenceSupportActivity;
import com.zalnodor.balance.preferences.ProviderTypeDialogPreference;
import com.zalnodor.balance.service.BackgroundExecutor;
import com.zalnodor.balance.service.DownloadProviderTask;
import com.zalnodor.balance.service.ReportThrottle;
import com.zalnodor.balance.service.UpdateScheduler;
import com.zalnodor.balance.util.AccountEvents;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.HelpUtils;
import com.zalnodor.balance.util.PermissionUtils;
import com.zalnodor.balance.util.RegionDetector;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NewAccountActivity extends PreferenceSupportActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Ids for the deprecated managed dialogs that showDialog creates through onCreateDialog.
	 */
	private static final int DLG_WRONG_FIELDS = 1;
	private static final int DLG_WRONG_PHONE = 2;
	private static final int DLG_UNIMPLEMENTED_PHONE = 3;
	private static final int DLG_SAVE_CHANGES = 4;

	/**
	 * Opens the editor for a new account in the given group, unless the account limit applies. The
	 * limit applies only when the app is neither supported nor first-flagged and the active
	 * account count has reached getAdditionalAccountCode(). The screen is started for a result
	 * with request code 11, so the caller can read the result set when the account is saved.
	 */
	public static void start(final Activity context, final int group_id) {
		
		final AppSettings settings = AppSettings.getInstance(context);
		final int count = AccountDao.countActiveAccounts(context);
		
		if (!AppSettings.isSupported() && !AppSettings.isFirstFlag() && count >= settings.getAdditionalAccountCode()) {

            // The offer dialog is shown only when exactly five accounts are active and the
            // additional-account option is not yet enabled; every other over-limit case only shows
            // the limit toast.
            if (count >= 5 && count <= 5 && !settings.isAdditionalAccountForAd()) {
                String message = context.getString(R.string.use_additional_accounts_for_ad, 2);

                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After the setting is stored, start runs again, so the limit
                                // check is repeated with the new setting rather than the editor
                                // being opened directly.
                                AppSettings.getInstance(context).setAdditionalAccountForAd(context, true);
                                dialog.dismiss();
                                NewAccountActivity.start(context, group_id);
                                AnalyticsTracker.trackEvent(context, context.getString(R.string.additional_accounts_category), context.getString(R.string.free_account_enabled_event));
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

                AnalyticsTracker.trackEvent(context, context.getString(R.string.additional_accounts_category), context.getString(R.string.free_version_limit_event));
            } else {
                Toast.makeText(context, context.getString(R.string.free_version_limit, settings.getAdditionalAccountCode()),
                        Toast.LENGTH_LONG).show();
            }
		} else {
			// Clears the shared account preferences, so the new account's fields start empty
			// rather than showing values left from a previously edited account.
			AccountPrefs.resetAccount(context);
			
			Intent i = new Intent(context, NewAccountActivity.class);
			// Account id 0 marks a new account: onCreate reads it into accountId, and saveAccount
			// uses it to choose the "created" path and to skip clearing old data.
			i.putExtra("EXTRA_ACCOUNT_ID", 0);
			i.putExtra("EXTRA_GROUP_ID", group_id);
			context.startActivityForResult(i, 11);

            resetReportThrottle(context);
		}
	}

    /**
     * Runs each time the editor opens.
     */
    private static void resetReportThrottle(Context context) {
        // Called only after a launch intent has been sent; the limit branch in start never reaches
        // it.
        ReportThrottle throttle = new ReportThrottle(context);
        throttle.resetReport();
    }
	
	/**
	 * Opens the editor for an existing account. Unlike start, this uses startActivity, so the
	 * result and the web-pay extra set on save never reach the caller.
	 */
	public static void startForEdit(Context context, int account_id, int group_id) {
		Intent i = new Intent(context, NewAccountActivity.class);
		i.putExtra("EXTRA_ACCOUNT_ID", account_id);
		i.putExtra("EXTRA_GROUP_ID", group_id);
		context.startActivity(i);

        resetReportThrottle(context);
	}
	
	/**
	 * 0 for a new account, otherwise the id of the account being edited; it decides whether field
	 * values come from PropertyDao and whether a provider change clears stored data.
	 */
	private int accountId;
	/**
	 * Defaults to 1 and is replaced only when the launch intent carries EXTRA_GROUP_ID;
	 * saveAccount assigns it to the account.
	 */
	private int groupId = 1;
	/**
	 * True after any preference change seen by the listener; it enables the save menu item and
	 * makes Back ask whether to save.
	 */
	private boolean dirty;
	/**
	 * Set when the provider or one of the loaded input fields changes; saveAccount maps it to
	 * account status 2 instead of 1.
	 */
	private boolean accountModified;
	/**
	 * Set only when the provider preference changes; for an existing account it makes saveAccount
	 * clear balances, properties and notifications before saving.
	 */
	private boolean providerChanged;
	/**
	 * Maps preference keys to their input definitions for the provider now shown. Insertion order
	 * is kept, so summaries and the missing-field list follow the provider's field order. A null
	 * value marks the loading placeholder.
	 */
	private final Map<String, InputXmlElement> fieldDescriptors = new LinkedHashMap<String, InputXmlElement>();
	/**
	 * Provider whose fields are on screen; null while loading or on the phone-entry screen, so the
	 * next loadAccountFields call never skips the reload.
	 */
	private String currentProviderId;
	/**
	 * Concrete provider id worked out from a phone-number login under the "10000" type;
	 * updateSummary sets it and onSharedPreferenceChanged clears it when another type is chosen.
	 */
	private String resolvedProviderId;
	/**
	 * Titles of required fields found empty on save; filled just before the DLG_WRONG_FIELDS
	 * dialog is built from it.
	 */
	private final Collection<String> missingFields  = new ArrayList<String>();

    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent i = getIntent();
		accountId = i.getIntExtra("EXTRA_ACCOUNT_ID", 0);
		// groupId is overwritten only when the extra is present, so the default group 1 survives a
		// launch without it.
		if (i.getExtras().containsKey("EXTRA_GROUP_ID")) {
			groupId = i.getIntExtra("EXTRA_GROUP_ID", 1);
		}

		this.dirty = false;

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

        // While the repository is still unknown, use the one for the detected region
        AppSettings appSettings = AppSettings.getInstance();

        // When no repository country has been chosen yet, one is stored from the region detector,
        // so the provider lookups below have a repository to read from.
        if (AppSettings.getLastProviderCountry().equals("repo_unknown")) {
            appSettings.setLastProviderCountry(this, "repo_" + RegionDetector.detectRegion(this));
        }
	}
	
	/**
	 * Reloads the fields after a provider download announced by broadcast. loadAccountFields
	 * leaves currentProviderId null while loading, so this reload is not skipped by the
	 * same-provider check.
	 */
	private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			NewAccountActivity.this.loadAccountFields();
			
			NewAccountActivity.this.updateSummaries();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updateRefreshPreference();
		
		// The receiver and the preference listener are registered here and removed in onPause, so
		// they act only while the screen is resumed; a download that ends while paused is picked
		// up by the reload in onStart.
		registerReceiver(providerReceiver, new IntentFilter(
				"com.zalnodor.balance.service.PROVIDER_DOWNLOADED"));
		
		// Preference writes made while this listener is registered, including the commits inside
		// loadAccountFields, can reach onSharedPreferenceChanged and mark the screen dirty.
		getPreferenceScreenCompat().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(providerReceiver);
		
		getPreferenceScreenCompat().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs before onResume registers the listener, so the preference commits made by
		// this first load do not mark the screen dirty.
		loadAccountFields();
		
		// Set summaries for all prefs
		updateSummaries();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_account_options_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * Stores the chosen provider type as the last one used, then opens a new account in the
     * currently selected group. A stored group index beyond the number of groups falls back to 0,
     * the first group in the map's iteration order; with three groups and a stored index of 5, the
     * first group is used.
     */
    public static void startForProvider(Activity context, String provider) {
        final AppSettings settings = AppSettings.getInstance();
        settings.setLastProviderType(context, provider);
        Map<Integer,Category> groups = GroupDao.getGroupMap(context);
        
        @SuppressWarnings("deprecation")
        int group_index = AppSettings.getInstance().getSelectedGroupIndex();
        if (group_index >= groups.size()) {
            group_index = 0;
        }
        
        final Category category = (Category) groups.values().toArray()[group_index];
        start(context, category.getId());
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                handled = true;
                break;

            // Save goes through the same path as Back, so the DLG_SAVE_CHANGES confirmation
            // handles both.
            case R.id.saveAccountMenuItem:
                onBackPressed();
                handled = true;
                break;
            case R.id.helpAccountMenuItem: {
                final ProviderTypeDialogPreference typePref = (ProviderTypeDialogPreference) findPreferenceByKey("accountProvider");
                final String providerValue = typePref.getProviderType();

                // With provider type "7" the help page opened is "operators.html#7"; with no type
                // it is "operators.html".
                final String anchor = !TextUtils.isEmpty(providerValue) ? "#" + providerValue : "";
                HelpUtils.openHelp(getApplicationContext(), "operators.html" + anchor);
                handled = true;
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
	}

	/**
	 * Locks the refresh schedule unless the app is supported, first-flagged, or the provider type
	 * is "0". A missing provider preference counts as not "0", so the schedule stays locked.
	 */
	private void updateRefreshPreference() {
		final MultiSelectListPreference refreshPref = (MultiSelectListPreference) findPreferenceByKey("accountRefreshSchedule");
		final ProviderTypeDialogPreference typePref = (ProviderTypeDialogPreference) findPreferenceByKey("accountProvider");
		
		if (refreshPref != null) {
			if (!AppSettings.getInstance(this).isSupported() && !AppSettings.getInstance(this).isFirstFlag() &&
					(typePref == null || !"0".equals(typePref.getProviderType()))) {
				refreshPref.setEnabled(false);
				refreshPref.setSummary(R.string.available_in_pro_version);
			}
			else {
				refreshPref.setEnabled(true);
                refreshPref.refreshSummary(); // update summary
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Unsaved changes open the save dialog instead of closing; the screen closes only from
		// that dialog's Yes or No buttons.
		if (dirty) {
			showDialog(DLG_SAVE_CHANGES);
		}
		else {
			super.onBackPressed();
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps the save item disabled until a change sets dirty; invalidateOptionsMenu in the
		// change listener makes this run again.
		menu.findItem(R.id.saveAccountMenuItem).setEnabled(dirty);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Summaries are refreshed first because updateSummary may set resolvedProviderId from the
		// login; the "account_login" branch below reads that fresh value to decide on a reload.
		updateSummaries();
		
		if ("accountProvider".equals(key)) {
			// Choosing any type other than "10000" clears the resolved id, so the old phone
			// resolution cannot take over the new provider's fields.
			if (!"10000".equals(((ProviderTypeDialogPreference) findPreferenceByKey("accountProvider")).getProviderType())) {
				resolvedProviderId = null;
			}
			loadAccountFields();
			updateSummaries();
		} else if ("account_login".equals(key)) {
			// A new login reloads the fields only when it resolved to a provider id other than
			// "-1"; loadAccountFields then opens that provider in place of "10000".
			if (resolvedProviderId != null && !"-1".equals(resolvedProviderId)) {
				loadAccountFields();
				updateSummaries();
			}
		}
		
		updateRefreshPreference();
		
		// Keys that are not the provider and not loaded input fields, such as the schedule
		// settings, make the screen dirty without setting accountModified.
		if("accountProvider".equals(key)) {
			accountModified = true;
			providerChanged = true;
		}
		else if(fieldDescriptors.containsKey(key)) {
			accountModified = true;
		}
		
		dirty = true;
		invalidateOptionsMenu();

        if ("accountRefreshIntervalAfterCall".equals(key)) {
            // READ_PHONE_STATE is requested only when an after-call refresh interval other than
            // "-1" is chosen, runtime permissions apply, and the permission is not yet granted;
            // request code 0 is used.
            if (!sharedPreferences.getString(key, "-1").equals("-1") && VersionUtils.hasRuntimePermissions() && !PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtils.requestPermissions(this, 0, Manifest.permission.READ_PHONE_STATE);
            }
        }
	}
	
	private void updateSummaries() {
		// Fixed account keys get summaries without a field definition; the second loop passes the
		// definition, so dynamic fields can fall back to its summary text.
		for(final String key : AccountPrefs.ACCOUNT_KEYS) {
			final Preference pref = findPreferenceByKey(key);
			if(pref != null) {
				updateSummary(key, pref, null);
			}
		}
		
		for(final String key : fieldDescriptors.keySet()) {
			final Preference pref = findPreferenceByKey(key);
			if(pref != null) {
				updateSummary(key, pref, fieldDescriptors.get(key));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The message lists missingFields joined by ", ": with empty fields titled "Login" and
		// "PIN" it ends with ": Login, PIN". removeDialog drops the cached dialog, so the next
		// failed save builds a new one from the current list; the other warnings are only
		// dismissed and reused.
		case DLG_WRONG_FIELDS:
			final StringBuilder sb = new StringBuilder();
			for(final String s : missingFields) {
				if(sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(s);
			}
			
			return new AlertDialog.Builder(this).setTitle(R.string.warning)
					.setMessage(getString(R.string.warning_new_account_fill) + ": " + sb.toString())
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							removeDialog(DLG_WRONG_FIELDS);
						}
					}).create();
		case DLG_WRONG_PHONE:
			return new AlertDialog.Builder(this).setTitle(R.string.warning)
					.setMessage(R.string.warning_new_account_phone)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int which) {
							dismissDialog(DLG_WRONG_PHONE);
						}
					}).create();
		case DLG_UNIMPLEMENTED_PHONE:
			return new AlertDialog.Builder(this).setTitle(R.string.warning)
					.setMessage(R.string.warning_unimplemented_phone_warning)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int which) {
							dismissDialog(DLG_UNIMPLEMENTED_PHONE);
						}
					}).create();
		case DLG_SAVE_CHANGES:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.store_changed_account_message)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Validation runs in order and stops at the first failure: empty
							// required fields, then an unparseable phone, then an unsupported
							// phone. Any failure keeps the screen open without saving.
							final SharedPreferences prefs = getPreferenceManagerCompat().getSharedPreferences();
							missingFields.clear();
							for(final String key : fieldDescriptors.keySet()) {
								final InputXmlElement field = fieldDescriptors.get(key);
								
								// Checkbox fields are never counted as missing. A field with no
								// stored value is judged by its default, so a required field with
								// a non-empty default passes even if the user never opened it.
								if (field != null && 
										!"check".equalsIgnoreCase(field.getType()) && 
										field.isRequired() && 
										TextUtils.isEmpty(prefs.getString(key,
												TextUtils.isEmpty(field.getDefaultValue()) ? "" : field.getDefaultValue()))) {
									missingFields.add(field.getTitle());
								}
							}
							
							if(!missingFields.isEmpty()) {
								showDialog(DLG_WRONG_FIELDS);
								return;
							}
							
							// providerType is read only when a login field exists and keeps the
							// value read here even after the rewrite below; it is used afterwards
							// for the web-pay check.
							String providerType = null;
							if(fieldDescriptors.containsKey("account_login")) { 
								final String login = prefs.getString("account_login", "");
								providerType = prefs.getString("accountProvider", "");
								
								if("10000".equals(providerType)) {
									final PhoneNumber phone = PhoneNumber.parse(login);
									if(phone == null) {
										showDialog(DLG_WRONG_PHONE);
										return;
									}
									
									final PhoneChecker checker = PhoneCheckerRegistry.find(phone);
									if(checker == null || !checker.isSupported()) {
										showDialog(DLG_UNIMPLEMENTED_PHONE);
										return;
									}
									// Replaces the "10000" type with the concrete checker provider id
									// and stores the normalized number. commit() is synchronous,
									// so saveAccount reads these values.
									final SharedPreferences.Editor editor = prefs.edit();
									editor.putString("accountProvider", ""+checker.getProviderId());
									editor.putString("account_login", phone.toString());
									editor.commit();
								}
							}
							
							// Saving runs after the resolved provider and login are committed, so
							// the account loaded from the preferences carries the concrete
							// provider.
							saveAccount(accountModified, providerChanged);
							
							// The web-pay extra is set only when the provider type is non-empty,
							// the app is supported, WebPayDialog.serviceCodes has that type and
							// the dialog has not been shown; otherwise the result is a plain
							// RESULT_OK.
							if(!TextUtils.isEmpty(providerType) && AppSettings.getInstance().isSupported() && WebPayDialog.serviceCodes.containsKey(providerType) 
									&& !AccountPrefs.isWebPayDialogShown(NewAccountActivity.this)) {
								final Intent data = new Intent();
								data.putExtra("EXTRA_SHOW_WEB_PAY_NOTIFICATION", true);
								setResult(RESULT_OK, data);
							}
							else {
								setResult(RESULT_OK);
							}
							finish();
						}
					})
				.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Cancel only closes the dialog, leaving the edits and the dirty flag
							// as they are.
							dialog.dismiss();
						}
					})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					@Override
						public final void onClick(DialogInterface dialog, int which) {
							// No discards the edits: nothing is saved and the caller gets
							// RESULT_CANCELED.
							setResult(RESULT_CANCELED);
							finish();
						}
					}).create();
		}

		return super.onCreateDialog(id);
	}
	
	/**
	 * Login input class for the provider being shown; updateSummary formats the login as a phone
	 * number when it is TYPE_CLASS_PHONE.
	 */
	private int loginInputType = InputType.TYPE_CLASS_TEXT;
	
	private void loadAccountFields() {
		final ProviderTypeDialogPreference typePref = (ProviderTypeDialogPreference) findPreferenceByKey("accountProvider");
		String accountType = typePref.getProviderType();
		// Without a provider type nothing is loaded and the current fields stay.
		if(TextUtils.isEmpty(accountType)) {
			return;
		}

		// Skips the rebuild when the fields for this provider are already shown. After a phone
		// resolution currentProviderId holds the resolved id while the type is still "10000", so
		// those loads are not skipped.
		if(accountType.equals(currentProviderId)) {
			return;
		}
		
		// Reset for each provider load. Only the "10000" phone path or the script's login input type may
		// change it below.
		loginInputType = InputType.TYPE_CLASS_TEXT;
		try {
			final PreferenceCategory fieldsCategory = (PreferenceCategory) findPreferenceByKey("accountPreferences");
			// Clear current fields
			for(final String key : fieldDescriptors.keySet()) {
				fieldsCategory.removePreference(findPreferenceByKey(key));
			}
			fieldDescriptors.clear();
			currentProviderId = null;

			// An unresolved "10000" type shows only a phone-number login field; after a number
			// resolves, the else branch loads the real provider's fields.
			if ("10000".equals(accountType) && TextUtils.isEmpty(resolvedProviderId)) {
				loginInputType = InputType.TYPE_CLASS_PHONE;
				final InputXmlElement login = InputXmlElement.create("text", "login", getString(R.string.name_phone_num), null);
				fieldsCategory.addPreference(AccountPreferenceFactory.createPreference(this, login));
				fieldDescriptors.put("account_login", login);
			}
			else {
				if(!TextUtils.isEmpty(resolvedProviderId)) {
					accountType = resolvedProviderId;
				}
				final AccountProvider provider = RepositoryManager.openProvider(this, accountType);
				
				// A null provider means it is not available locally: a loading placeholder is
				// shown and a download starts in the background; providerReceiver reloads the
				// fields when it finishes.
				if (provider == null) {
					fieldsCategory.addPreference(AccountPreferenceFactory.createLoadingPreference(this));
					fieldDescriptors.put("_account_loading", null);
					
					BackgroundExecutor.executor.execute(new DownloadProviderTask(this, accountType));
				}
				else {
					currentProviderId = provider.getAccountType();
					
					// An AccountProvider that is not a Provider gets a generic login and password
					// pair.
					if (!(provider instanceof Provider)) {
						final InputXmlElement login = InputXmlElement.create("text", "login", getString(R.string.account_login_title), null);
						fieldsCategory.addPreference(AccountPreferenceFactory.createPreference(this, login));
						fieldDescriptors.put("account_login", login);
						
						final InputXmlElement password =
								InputXmlElement.create("password", "password", getString(R.string.account_password_title), null);
						fieldsCategory.addPreference(AccountPreferenceFactory.createPreference(this, password));
						fieldDescriptors.put("account_password", password);
					}
					else {
						final Provider p = (Provider) provider;
						
						// Providers at min version 168 and above declare their own input fields.
						// Older ones get only a login field, plus a password field unless the
						// password input type is "disable".
						if (p.getMinVersion() >= 168) {
							final SharedPreferences prefs = getPreferenceManagerCompat().getSharedPreferences();
							
							for(final InputXmlElement field : p.getInputs()) {
								// Field name "pin" becomes preference key "account_pin", matching
								// the "account_" prefix of the fixed login and password keys.
								final String key = "account_" + field.getAttributeValue("name");
								
								if (!"account_login".equals(key) && !"account_password".equals(key)) {
									// The stored value is removed first, so a value left by
									// another account or provider never shows; it is then refilled
									// from the saved property (existing account) or the field
									// default (new account).
									final SharedPreferences.Editor editor = prefs.edit();
									editor.remove(key);
									
									final String value = (accountId > 0) ? PropertyDao.getProperty(this, accountId, field.getAttributeValue("name")) : field.getDefaultValue();
									if (!TextUtils.isEmpty(value)) {
										// Checkbox values are stored as booleans and other fields
										// as strings, matching the preference type the factory
										// creates for each field; any text other than "true"
										// becomes false.
										if("check".equalsIgnoreCase(field.getType())) {
											editor.putBoolean(key, Boolean.parseBoolean(value));
										}
										else {
											editor.putString(key, value);
										}
									}
									editor.commit();
								}
								// The definition is recorded even when the factory returns no
								// preference, so such fields still count in validation;
								// saveAccount skips them because no preference is found.
								fieldDescriptors.put(key, field);
								
								final Preference pref = AccountPreferenceFactory.createPreference(this, field);
								if(pref != null) {
									fieldsCategory.addPreference(pref);
								}
							}
						} else {
							// A login input type from the provider replaces the text default, so a
							// phone type makes the login summary format numbers.
							if (!TextUtils.isEmpty(p.getLoginInputType())) {
								loginInputType = AccountPreferenceFactory.inputTypeFor(p.getLoginInputType());
							}
							
							final InputXmlElement login = InputXmlElement.create("text", "login", getString(R.string.account_login_title), p.getLoginInputType());
							fieldsCategory.addPreference(AccountPreferenceFactory.createPreference(this, login));
							fieldDescriptors.put("account_login", login);
							
							// The password field is left out only when the provider's password
							// input type is "disable", in any case.
							if(!"disable".equalsIgnoreCase(p.getPasswordInputType())) {
								final InputXmlElement password =
										InputXmlElement.create("password", "password", getString(R.string.account_password_title), p
												.getPasswordInputType());
								
								fieldsCategory.addPreference(AccountPreferenceFactory.createPreference(this, password));
								fieldDescriptors.put("account_password", password);
							}
						} // end else
					} // end else
				} // end else
			} // end else
		} 
		
		catch (ProviderException e) {
			// A provider that fails to open is only logged; fields already cleared stay cleared
			// and nothing is added.
			Log.e("[02]", String.valueOf(e.getMessage()));
		}
	}

	private void updateSummary(final String key, final Preference pref, final InputXmlElement field) {
        // The field's summary text serves as the fallback when the preference is empty.
        CharSequence defaultValue = null;
        
        if (field != null) {
            defaultValue = field.getSummary();
        }
        
        // Integer preferences are matched first and show their raw text.
        if (pref instanceof EditIntegerPreference) {
            final EditIntegerPreference editIntPreference = (EditIntegerPreference) pref;
            editIntPreference.setSummary(editIntPreference.getText());
        } else if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) pref;
            final ProviderTypeDialogPreference typePref = (ProviderTypeDialogPreference) findPreferenceByKey("accountProvider");
            
            // Each case checks the key with equals as well, and any key that fails the check falls
            // back to the generic rule: the text, then the field summary, then "unset".
            switch (key.hashCode()) {
                case -532756777:
                    if (key.equals("account_login")) {
                        /*
                         * Login summary
                         */
                        if (!TextUtils.isEmpty(editTextPreference.getText())) {
                            if ("10000".equals(typePref.getProviderType())) {
                                final PhoneNumber phone = PhoneNumber.parse(editTextPreference.getText());
                                if (phone != null) {
                                    String summary = phone.toString();
                                    final PhoneChecker checker = PhoneCheckerRegistry.find(phone);
                                    if (checker != null) {
                                        // Side effect: showing the login summary for the "10000"
                                        // provider records the matched checker's provider id as
                                        // resolvedProviderId. onSharedPreferenceChanged then
                                        // reloads the fields for that resolved provider.
                                        this.resolvedProviderId = "" + checker.getProviderId();
                                        summary += " (" + checker.getLabel() + ")";
                                        if (!checker.isSupported()) {
                                            summary += "\n" + getString(checker.getWarningResId());
                                        }
                                    }
                                    editTextPreference.setSummary(summary);
                                } else {
                                    editTextPreference.setSummary(R.string.warning_new_account_phone);
                                }
                            } else {
                                // Outside the "10000" type, a phone-class login shows the parsed
                                // number when it parses and the raw text otherwise.
                                if (loginInputType == InputType.TYPE_CLASS_PHONE) {
                                    final PhoneNumber phone = PhoneNumber.parse(editTextPreference.getText());
                                    if (phone != null) {
                                        editTextPreference.setSummary(phone.toString());
                                    } else {
                                        editTextPreference.setSummary(editTextPreference.getText());
                                    }
                                } else {
                                    editTextPreference.setSummary(editTextPreference.getText());
                                }
                            }
                            
                        } else if (!TextUtils.isEmpty(defaultValue)) {
                            editTextPreference.setSummary(defaultValue);
                        } else {
                            // An empty login with no field summary shows a phone-number hint for
                            // phone logins and "unset" otherwise.
                            if (loginInputType == InputType.TYPE_CLASS_PHONE) {
                                editTextPreference.setSummary(R.string.hint_login_phone_number);
                            } else {
                                editTextPreference.setSummary(R.string.unset);
                            }
                        }
                        break;
                    } else {
                        /*
                         * Any field summary
                         */
                        if (!TextUtils.isEmpty(editTextPreference.getText())) {
                            editTextPreference.setSummary(editTextPreference.getText());
                        } else if (!TextUtils.isEmpty(defaultValue)) {
                            editTextPreference.setSummary(defaultValue);
                        } else {
                            editTextPreference.setSummary(R.string.unset);
                        }
                        break;
                    }
                case -1938275511:
                    if (key.equals("accountIconUrl")) {
                        if (!TextUtils.isEmpty(editTextPreference.getText())) {
                            editTextPreference.setSummary(editTextPreference.getText());
                        } else {
                            editTextPreference.setSummary("http://mysite.com/icon.PNG (160x120)");
                        }
                        break;
                    } else {
                        if (!TextUtils.isEmpty(editTextPreference.getText())) {
                            editTextPreference.setSummary(editTextPreference.getText());
                        } else if (!TextUtils.isEmpty(defaultValue)) {
                            editTextPreference.setSummary(defaultValue);
                        } else {
                            editTextPreference.setSummary(R.string.unset);
                        }
                        break;
                    }
                case 2036302957:
                    if (key.equals("account_password")) {
                        // The password is never shown: any non-empty value appears as "*****",
                        // followed by the field summary on a new line when there is one.
                        String summary = !TextUtils.isEmpty(editTextPreference.getText()) ? "*****" : getString(R.string.unset);
                        summary += (!TextUtils.isEmpty(defaultValue) ? "\n" + field.getSummary() : "");
                        editTextPreference.setSummary(summary);
                        break;
                    } else {
                        if (!TextUtils.isEmpty(editTextPreference.getText())) {
                            editTextPreference.setSummary(editTextPreference.getText());
                        } else if (!TextUtils.isEmpty(defaultValue)) {
                            editTextPreference.setSummary(defaultValue);
                        } else {
                            editTextPreference.setSummary(R.string.unset);
                        }
                        break;
                    }
                default:
                    if (!TextUtils.isEmpty(editTextPreference.getText())) {
                        editTextPreference.setSummary(editTextPreference.getText());
                    } else if (!TextUtils.isEmpty(defaultValue)) {
                        editTextPreference.setSummary(defaultValue);
                    } else {
                        editTextPreference.setSummary(R.string.unset);
                    }
                    break;
            }
        } else if (pref instanceof ListPreference) {
            // A single list shows its selected entry or, with none selected, the field summary. A
            // multi-select list keeps its own summary and gets "unset" only when it has none.
            if (!(pref instanceof MultiSelectListPreference)) {
                ListPreference listPreference = (ListPreference) pref;
                pref.setSummary(listPreference.getEntry() != null ? listPreference.getEntry() : defaultValue);
            } else if (TextUtils.isEmpty(pref.getSummary())) {
                pref.setSummary(R.string.unset);
            }
        }
    }
	
	
	@Override
	public final int getPreferencesResource() {
		return R.xml.new_account_prefs;
	}
	
	/**
	 * modified selects status 2 for modified accounts and 1 otherwise. When the provider changed on an
	 * existing account, its old data is cleared before the account is saved.
	 */
	private void saveAccount(final boolean modified, final boolean providerChanged) {
		// The account is built from the values on this screen; its name falls back to the provider
		// name when left empty.
		final Account account = AccountPrefs.loadAccount(getApplicationContext());
		account.setGroupId(groupId);
		
		if (TextUtils.isEmpty(account.getName())) {
			account.setName(RepositoryManager
					.getProviderName(this, account.getProviderType()));
		}
		
		if (modified) {
			account.setStatus(2);
		}
		else {
			account.setStatus(1);
		}
		
		// Applies only to existing accounts; a new account has no old data. Balances are first
		// saved as a list of eleven nulls, then the balance, property and notification rows are
		// deleted.
		if(providerChanged && accountId > 0) {
			final List<Integer> empty = new ArrayList<Integer>();
			
			for(int i = 0; i < 11; i ++) {
				empty.add(null);
			}
			AccountDao.saveBalances(getApplicationContext(), accountId, empty);
			BalanceDao.deleteBalances(getApplicationContext(), accountId);
			PropertyDao.deleteByAccount(getApplicationContext(), accountId);
			NotificationDao.deleteByAccount(getApplicationContext(), accountId);
		}
		
		// The returned id is used for the properties, because accountId is still 0 for a new
		// account.
		final int savedAccountId = AccountDao.saveAccount(getApplicationContext(), account);
		
		for(final String key : fieldDescriptors.keySet()) {
			final InputXmlElement field = fieldDescriptors.get(key);
			
			// Login and password are skipped here, as are entries with no definition, such as the
			// loading placeholder.
			if (!("account_login".equals(key) || "account_password".equals(key)) && field != null) {
				final Preference pref = findPreferenceByKey(key);
				if(pref != null) {
					final String type = field.getType();
					final String name = field.getAttributeValue("name");
					
					// Text and password fields store their text, checkboxes "true" or "false", and
					// lists the selected value; fields of other types are not stored.
					if ("text".equalsIgnoreCase(type) || "password".equalsIgnoreCase(type)) {
						PropertyDao.saveProperty(this, savedAccountId, name, ((EditTextPreference) pref).getText());
					}
					else if("check".equalsIgnoreCase(type)) {
						PropertyDao.saveProperty(this, savedAccountId, name, 
								((CheckBoxPreference) pref).isChecked() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
					}
					else if("list".equalsIgnoreCase(type)) {
						PropertyDao. saveProperty(this, savedAccountId, name,
								((ListPreference) pref).getValue());
					}
				}
			}
		}
		
		// New accounts get the "created" toast and the creation and analytics events; edited ones
		// only get the "stored" toast.
		if (accountId == 0) {
			Toast.makeText(this, getString(R.string.account_created_message),
					Toast.LENGTH_LONG).show();
			
            AccountEvents.onAccountCreated(getApplicationContext());

            YandexMetrica.reportEvent("providerDidAdd", RepositoryManager
					.getProviderInfo(this, account));
		}
		else {
			Toast.makeText(this, getString(R.string.account_stored_message),
					Toast.LENGTH_LONG).show();
		}
		
		// A sync is started after every save, whether the account is new or edited.
		UpdateScheduler.runAccountSync(this);
	}
	
}
