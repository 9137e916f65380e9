/*
 * Shows a configuration dialog when a home-screen balance widget is added or reopened, and writes
 * the chosen settings back as that widget's config. onResume reloads the active accounts and
 * builds the starting config: new from remembered last-used choices when the intent has no data
 * URI, or loaded from storage for a "balanceby" URI. It then calls showDialog. onCreateDialog
 * builds the spinners once with empty adapters, and onPrepareDialog fills them and selects the
 * current values each time the dialog is shown. The OK handler reads the spinner positions back
 * into a fresh config, saves and redraws the widget, and finishes. Subclasses change only the
 * widget size type and the dialog title.
 */
package com.zalnodor.balance.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.util.AccountPrefs;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigActivity1x1 extends Activity {

	/**
	 * Active accounts in the order they are listed in the account spinner. The OK handler maps a
	 * spinner position straight back into this list, so it must not change between onPrepareDialog
	 * and OK.
	 */
	final List<Account> accounts = new ArrayList<Account>();
	/**
	 * Config whose values preselect the spinners in onPrepareDialog. It stays null until onResume
	 * reaches a valid widget id.
	 */
	WidgetConfig settings;
	/**
	 * Id of the widget being configured. It is echoed in every result intent, including the cancel
	 * paths.
	 */
	int widgetId;

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on every resume so that the spinner and the OK lookup see the current set of
		// active accounts.
		accounts.clear();
		accounts.addAll(AccountDao.loadActiveAccounts(getApplicationContext()));
		// With no active account there is nothing to bind, so only the warning dialog is shown.
		if (accounts.isEmpty()) {
			showDialog(2);
		} else {

			final Intent intent = getIntent();
			if (intent != null) {
                // Reset so that an intent without a usable id leaves this value invalid and no
                // dialog is opened.
                widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

				final Uri uri = intent.getData();
				// No data URI means the host is adding a new widget, so the id comes from the
				// standard widget-id extra.
				if (uri == null) {
					final Bundle extras = intent.getExtras();
					widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        final Context appContext = getApplicationContext();
                        settings = new WidgetConfig(widgetId, getWidgetType());
                        // Account id -1 marks the widget as not yet bound; the account spinner
                        // then preselects only an account whose id is -1.
                        settings.setAccountId(-1);
                        // Appearance defaults repeat the last choices saved by the OK handler, so
                        // a second widget starts with the same look as the first.
                        settings.setTheme(AccountPrefs.getLastWidgetGamma(appContext));
                        settings.setBalanceMode(WidgetConfig.BALANCE_MODE_ONLY_VALUE);
                        settings.setBackground(AccountPrefs.getLastWidgetAlpha(appContext));
                        settings.setTextSize(AccountPrefs.getLastWidgetTextSize(appContext));
                        settings.setMargin(AccountPrefs.getLastBalanceMargin(appContext));
                        // The change-mode defaults come from the default shared preferences, and
                        // the config's own values are the fallback when nothing is stored.
                        settings.setDynamicIndex(PreferenceManager.getDefaultSharedPreferences(appContext)
                                .getInt("lastWidgetChangesMode", settings.getDynamicIndex()));
                        settings.setDynamicMode(PreferenceManager.getDefaultSharedPreferences(appContext)
                                .getInt("lastWidgetChangesShowMode", settings.getDynamicMode()));
						// defaults
						if (settings.getSize() == WidgetConfig.SIZE_1x1) {
							// The default account count depends on size: a 1x1 widget starts at 3
							// and a 2x1 widget starts at 5, and other sizes keep the config's
							// value.
							settings.setAccountCount(3);
						}
						if (settings.getSize() == WidgetConfig.SIZE_2x1) {
							settings.setAccountCount(5);
						}
                    }
				} else {
					final String scheme = uri.getScheme();
					// A "balanceby" URI reopens an existing widget. The widget id is its last path
					// segment and its stored config is loaded; any other scheme leaves the id
					// invalid.
					if ("balanceby".equals(scheme)) {
						final String segment = uri.getLastPathSegment();
						// Integer.parseInt throws NumberFormatException unless the segment is a
						// decimal integer.
						widgetId = Integer.parseInt(segment);
						settings = AccountPrefs.loadWidgetBalance(getApplicationContext(), widgetId);
					}
				}

				// Only a valid widget id opens the settings dialog.
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					showDialog(1);
				}
			}
		}
	}

	/**
	 * Builds each managed dialog once per id. Dialog 1 is the settings form and dialog 2 is the
	 * no-accounts warning. The spinner items are not known here, so each adapter starts empty and
	 * onPrepareDialog fills it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1: {
				final Context appContext = getApplicationContext();

				final View child = View.inflate(appContext, R.layout.widget_1x1_config_layout, null);

				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner01);

					// Each of the nine spinners gets its own empty string adapter, which
					// onPrepareDialog clears and refills before the dialog is shown.
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}
				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner02);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}
				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner03);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}
				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner04);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}

				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner05);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}

				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner06);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}

				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner07);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}

				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner08);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}

				{
					final Spinner spinner = (Spinner) child.findViewById(R.id.widget1x1spinner09);

					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
				}

				// The title comes from getTitleResId, so a subclass changes only the title without
				// rebuilding the dialog.
				return new AlertDialog.Builder(this).setView(child).setTitle(getTitleResId())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								dismissDialog(1);

								Intent result = new Intent();
								result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
								// RESULT_OK with the widget id tells the app-widget host to keep
								// the newly placed widget.
								setResult(RESULT_OK, result);

								// The config is rebuilt from scratch, so any field not set below
								// keeps the constructor's value instead of the loaded one.
								settings = new WidgetConfig(widgetId, getWidgetType());
								final AlertDialog dialog = (AlertDialog) dialogInterface;
								final int accountId;
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner01);
									final int index = spinner.getSelectedItemPosition();
									// A spinner position indexes accounts directly. This works
									// because onPrepareDialog added the names in the same order as
									// this list.
									accountId = accounts.get(index).getId();
									settings.setAccountId(accountId);
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner02);
									final int index = spinner.getSelectedItemPosition();
									// Most choices are stored as the spinner position itself and
									// also saved as the last-used value for the next new widget.
									settings.setTheme(index);
									AccountPrefs.setLastWidgetGamma(appContext, index);
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner03);
									final int index = spinner.getSelectedItemPosition();
									// Balance mode and account count are not saved as last-used
									// values; a new widget always starts with the only-value mode.
									settings.setBalanceMode(index);
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner04);
									final int index = spinner.getSelectedItemPosition();
									settings.setBackground(index);
									AccountPrefs.setLastWidgetAlpha(appContext, index);
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner05);
									final Object value = spinner.getSelectedItem();
									// The count is parsed from the selected item text, "1" to "5",
									// not taken from the position.
									settings.setAccountCount(Integer.parseInt(value.toString()));
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner06);
									final int index = spinner.getSelectedItemPosition();
									settings.setDynamicIndex(index);
									AccountPrefs.setLastWidgetChangesMode(appContext, index);
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner07);
									final int index = spinner.getSelectedItemPosition();
									settings.setDynamicMode(index);
									AccountPrefs.setLastWidgetChangesShowMode(appContext, index);
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner08);
									final int index = spinner.getSelectedItemPosition();
									settings.setTextSize(index);
									AccountPrefs.setLastWidgetTextSize(appContext, index);
								}
								{
									final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner09);
									final int index = spinner.getSelectedItemPosition();
									settings.setMargin(index);
									AccountPrefs.setLastBalanceMargin(appContext, index);
								}

								// The config is saved before the widget is redrawn.
								AccountPrefs.saveWidgetBalance(appContext, settings);

								WidgetUpdater.updateWidget(appContext, widgetId, accountId);

								// Unbind is called before bind, so the widget id ends bound to the
								// account chosen now and not to the one it had before.
								WidgetUpdater.unbindWidget(widgetId);
								WidgetUpdater.bindWidget(widgetId, accountId);

								finish();
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								dismissDialog(1);

								Intent result = new Intent();
								result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
								// RESULT_CANCELED tells the host not to keep a widget that was
								// being added.
								setResult(RESULT_CANCELED, result);
								finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Back or an outside touch closes the dialog without a button, so it
							// also gives a cancelled result.
							@Override
							public void onCancel(DialogInterface dialog) {
								final Intent result = new Intent();
								result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
								setResult(RESULT_CANCELED, result);
								finish();
							}
						}).create();
			}
			case 2: {
				// The no-accounts warning uses the negative button slot for its only "OK" button,
				// and every way out gives a cancelled result.
				return new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.widget_empty_warning)
						.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								dismissDialog(2);
								final Intent result = new Intent();
								// On this path onResume never reads the intent, so widgetId holds
								// what an earlier resume set, or 0 (the invalid id) at first.
								result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
								setResult(RESULT_CANCELED, result);
								finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								final Intent result = new Intent();
								result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
								setResult(RESULT_CANCELED, result);
								finish();
							}
						}).create();
			}
		}

		// Other ids are left to the framework's default.
		return super.onCreateDialog(id);
	}

	/**
	 * Runs before each display of a dialog. For dialog 1 it refills every spinner and selects the
	 * values from settings, so the form matches the widget's current config on reopen.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 1: {
				break;
			}
			default: {
				super.onPrepareDialog(id, dialog);
				return;
			}
		}

		// Without a config there are no values to show, so the spinners stay empty.
		if (settings == null) {
			return;
		}

		int index = 0;
		// Stays INVALID_POSITION when no account id matches, as with a new widget whose account id
		// is -1.
		int selectedIndex = AdapterView.INVALID_POSITION;
		{
			final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner01);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
			adapter.clear();

			for (Account account : accounts) {
				adapter.add(account.getName());
				if (account.getId() == settings.getAccountId()) {
					selectedIndex = index;
				}
				index++;
			}

			spinner.setSelection(selectedIndex);
		}
		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner02);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

			adapter.clear();

			adapter.add(getString(R.string.widget_gamma_light));
			adapter.add(getString(R.string.widget_gamma_dark));

			// The order of the add calls defines the stored value: position 0 is light and
			// position 1 is dark.
			spinner.setSelection(settings.getTheme());
		}

		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner03);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

			adapter.clear();

			adapter.add(getString(R.string.widget_units_off));
			adapter.add(getString(R.string.widget_units_left));
			adapter.add(getString(R.string.widget_units_right));

			// Balance mode positions: 0 off, 1 left, 2 right.
			spinner.setSelection(settings.getBalanceMode());
		}

		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner04);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

			adapter.clear();

			adapter.add(getString(R.string.widget_alpha_0));
			adapter.add(getString(R.string.widget_alpha_20));
			adapter.add(getString(R.string.widget_alpha_40));
			adapter.add(getString(R.string.widget_alpha_60));
			adapter.add(getString(R.string.widget_alpha_80));
			adapter.add(getString(R.string.widget_alpha_100));

			// Six background levels, stored as positions 0 to 5 in the order added.
			spinner.setSelection(settings.getBackground());
		}

		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner05);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

			adapter.clear();
			adapter.add("1");
			adapter.add("2");
			adapter.add("3");
			adapter.add("4");
			adapter.add("5");

			final int accountCount = settings.getAccountCount();
			// Count and position differ by one: an account count of 3 selects position 2, the item
			// "3".
			selectedIndex = accountCount - 1;

			spinner.setSelection(selectedIndex);
		}

		final Resources resources = getResources();
		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner06);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

			adapter.clear();
			final String[] modeNames = resources.getStringArray(R.array.balance_changes_mode_name);

			AppUtils.addAllToAdapter(adapter, modeNames);

			// For this spinner and the next three, the stored value is a position in a
			// string-array resource, so reordering an array changes the meaning of saved configs.
			spinner.setSelection(settings.getDynamicIndex());
		}

		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner07);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

			adapter.clear();

			final String[] showModeNames = resources.getStringArray(R.array.balance_changes_showmode_name);

			AppUtils.addAllToAdapter(adapter, showModeNames);

			spinner.setSelection(settings.getDynamicMode());
		}

		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner08);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
			adapter.clear();

			final String[] sizes = resources.getStringArray(R.array.widget_text_size_name);
			AppUtils.addAllToAdapter(adapter, sizes);

			spinner.setSelection(settings.getTextSize());
		}

		{
			@SuppressWarnings("unchecked") final Spinner spinner = (Spinner) dialog.findViewById(R.id.widget1x1spinner09);
			@SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
			adapter.clear();

			final String[] sizes = resources.getStringArray(R.array.widget_text_size_name);
			AppUtils.addAllToAdapter(adapter, sizes);

			spinner.setSelection(settings.getMargin());
		}
	}

	/**
	 * Size type used for the new config in onResume and on OK, and compared against to pick the
	 * default account count; subclasses override it.
	 */
	public int getWidgetType() {
		return WidgetConfig.SIZE_1x1;
	}

	/**
	 * String resource for the settings dialog title; subclasses override it.
	 */
	public int getTitleResId() {
		return R.string.widget_name_1x1;
	}
}
