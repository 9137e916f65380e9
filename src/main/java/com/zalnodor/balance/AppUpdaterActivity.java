/*
 * Runs one command passed in the starting intent: restoring accounts from a backup file, saving
 * them to one, or clearing and reloading the provider repository. The work runs on a background
 * thread, with a non-cancelable progress dialog for load and save. The thread reports back through
 * the handler, which closes any dialog, shows a toast and finishes the activity. A static field
 * carries the backup file name from the intent or the export to the result message.
 */
package com.zalnodor.balance;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.sync.RepositorySync;
import com.zalnodor.balance.core.util.AccountsXml;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.core.util.ImportListener;
import com.zalnodor.balance.service.UpdateScheduler;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.view.BalanceFormatter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that imports/exports accounts and reloads the repository
 * 
 */
public class AppUpdaterActivity extends Activity {

    /**
     * Being static, this holds the name from the last intent or the last export across instances;
     * the save message reads it after the export thread has assigned it.
     */
    static String backupFilename;

	/**
	 * Command codes match the dialog ids and the handler's success messages: 2 is load, 3 is save
	 * and 4 is reload. The value stays 0 when the intent carries no command.
	 */
	private int command;
	private boolean started;

	final Handler handler = new UpdateHandler();

	private final class UpdateHandler extends Handler {

		@Override
		public final void handleMessage(Message msg) {
			// Every message, known or not, finishes the activity; case 4 returns only because it
			// has already called finish.
			switch (msg.what) {
			case 2: // LOAD
				try {
					// dismissDialog throws when no dialog with that id was shown, so the failure
					// is ignored and the toast still appears.
					dismissDialog(2);
				} catch (Exception e) {
				}
				Toast.makeText(getApplicationContext(),
						getString(R.string.backup_restored_message),
						Toast.LENGTH_LONG).show();
				break;
			case 3: // SAVE
				try {
					dismissDialog(3);
				} catch (Exception e) {
				}
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.backup_stored_message)
								+ ": " + backupFilename,
						Toast.LENGTH_LONG).show();
				break;
			case 5: // EXCEPTION
				try {
					dismissDialog(3);
				} catch (Exception e) {
				}
				Toast.makeText(getApplicationContext(),
						getString(R.string.backup_store_error),
						Toast.LENGTH_LONG).show();
				break;
			case 6: // LOAD EXCEPTION
				try {
					dismissDialog(2);
				} catch (Exception e) {
				}
				Toast.makeText(getApplicationContext(),
						getString(R.string.backup_restore_error),
						Toast.LENGTH_LONG).show();
				break;
			case 4: // FINISH
				finish();
				return;
			}
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The command runs once; returning to the screen while it runs does not start it again.
		if (started) {
			return;
		}
		started = true;
		switch (command) {
		case 2: // LOAD
			showDialog(2);
			final String filename = backupFilename;
			new Thread(new Runnable() {
				public final void run() {
					boolean restored = false;
					try {
						// Read once before the import starts. Supported or flagged users import
						// every account.
						final boolean registered = AppSettings.getInstance(getApplicationContext()).isSupported()
								|| (AppSettings.getInstance(getApplicationContext()).isFirstFlag());
						AccountsXml.importAccounts(getApplicationContext(), new ImportListener() {

							// cache for group indexes
							HashMap<String, Integer> categoryIds = new HashMap<String, Integer>();
							{
								// Accounts with an empty type go to group 1 without a group being
								// created.
								categoryIds.put("", 1);
							}

                            // Names already used within the current account, passed to
                            // BalanceDao.generateUniqueId and cleared at each account end.
                            Map<String, Integer> seenNames = new HashMap<>();
							int accountId;
							int balanceId;
							// Counts every account seen, including skipped ones. For an
							// unregistered user with 7 accounts, itemCount stays above 5 in every
							// callback after the 5th account, so the 6th and 7th are skipped along
							// with their balances and notifications.
							int itemCount;

							@Override
							public final void onAccountStart(Account entry,
															 String type) {
								// only the first 5 accounts are imported when not registered
								itemCount++;
								if (!registered && itemCount > 5)
									return;
								// check if group exists
								int categoryId;
								if (!categoryIds.containsKey(type)) {
									// A new type gets a group saved with id -1, and the returned
									// id is cached, so each type creates at most one group per
									// import.
									categoryId = GroupDao.saveGroup(
											getApplicationContext(), -1,
											type);
									categoryIds.put(type, categoryId);
								} else {
									categoryId = categoryIds.get(type);
								}
								// found insert or update
								entry.setId(0);
								entry.setGroupId(categoryId);
								// The entry is saved with id 0 rather than the id read from the
								// backup. The returned id is kept for this account's later
								// callbacks.
								accountId = AccountDao
										.saveAccount(
												getApplicationContext(), entry);
							}

							@Override
							public final void onAccountEnd(Account entry) {
								if (!registered && itemCount > 5)
									return;
								// found insert or update
								entry.setId(accountId);
								// At the account's end the entry is saved again under the new id
								// with status 1.
								entry.setStatus(1);
								AccountDao.saveAccountUpdate(
										getApplicationContext(), entry, false);
                                seenNames.clear();
							}

							@Override
							public final void onBalance(Amount item) {
								if (!registered && itemCount > 5)
									return;
                                String uniqueId = BalanceDao.generateUniqueId(seenNames, item);
                                // The balance is saved first. Its delta columns are then set by a
                                // separate update on the row with the returned id.
                                balanceId = BalanceDao.saveBalance(getApplicationContext(), accountId, uniqueId, item);

								Context context = getApplicationContext();
								ContentResolver resolver = context
										.getContentResolver();
								ContentValues values = new ContentValues();
								// Writes seven minus and seven plus deltas, columns 1 to 7
								// taken from indexes 0 to 6.
								for (int i = 0; i <= 6; ++i) {
									values.put("balance_delta_minus_" + (1 + i),
											item.getMinusDelta(i));
									values.put("balance_delta_plus_" + (1 + i),
											item.getPlusDelta(i));

								}
								Uri uri = BalanceContract.Balances.BALANCES_URI;
								resolver.update(uri, values,
										"_id = ?",
										new String[] { String
												.valueOf(balanceId) });
							}

							@Override
							public final void onNotification(Rule rule) {
								if (!registered && itemCount > 5)
									return;
								// A notification is attached to the current account and to the
								// balance saved most recently before it.
								rule.setAccountId(accountId);
								rule.setBalanceId(balanceId);
								NotificationDao.saveNotification(getApplicationContext(), rule);
							}

						}, new File(AppUtils.getAppStorageDir(), filename));
						restored = true;
					} catch (Exception e) {
						Log.e("AppService", "Exception reading backup", e);
					} finally {
						// Sent in finally, so the dialog closes and the activity finishes even
						// when the import throws. The imported accounts are synced once they are in.
						UpdateScheduler.runAccountSync(getApplicationContext());
						handler.sendEmptyMessage(restored ? 2 : 6);
					}
				}
			}).start();
			break;
		case 3: // SAVE
			showDialog(3);
			new Thread(new Runnable() {
				public final void run() {
					try {
						// The export returns the file name, which is stored in the static field so
						// message 3 can show it.
						backupFilename = AccountsXml
								.exportAccounts(getApplicationContext());
						handler.sendEmptyMessage(3);
					} catch (Exception e) {
						Log.e("AppService", "Exception appending to file", e);
						handler.sendEmptyMessage(5);
					}
				}
			}).start();
			// This runs on the UI thread right after the export thread starts, without waiting for
			// the export to finish.
			UpdateScheduler.runAccountSync(getApplicationContext());
			break;
		
		case 4: // RELOAD REPOSITORY
			new Thread(new Runnable() {
				public final void run() {
					
					Context context = getApplicationContext();
					ContentResolver resolver = context
							.getContentResolver();
					
					// Repository, provider and catalog rows are all deleted and the image caches
					// cleared. A forced repository update and a sync request then refill them.
					resolver.delete(BalanceContract.Repository.REPOSITORY_URI, null, null);
					resolver.delete(BalanceContract.Providers.PROVIDERS_URI, null, null);
                    resolver.delete(BalanceContract.RepoCatalog.REPO_CATALOG_URI, null, null);
					
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					
					RepositorySync.updateRepository(getApplicationContext(), true);
					RepositorySync.requestSync(getBaseContext());

                    BalanceFormatter.showToastResource(AppUpdaterActivity.this, R.string.app_updater_reload_repository);
                    // Message 4 only finishes the activity, since no dialog is shown for this
                    // command.
                    handler.sendEmptyMessage(4);
				}
			}).start();

			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// backupFilename is overwritten only when a command is present; without one, the previous
		// static value stays.
		if (extras != null && extras.containsKey("APP_UPDATER_COMMAND_EXTRA")) {
			command = extras.getInt("APP_UPDATER_COMMAND_EXTRA");
			backupFilename = extras.getString("BACKUP_FILENAME_EXTRA");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: // LOAD
			return createProgressDialog(R.string.app_updater_load_accounts);
		case 3: // SAVE
			return createProgressDialog(R.string.app_updater_save_accounts);
		default:
			return super.onCreateDialog(id);
		}
	}

	private Dialog createProgressDialog(int messageId) {
		ProgressDialog dialog = new ProgressDialog(AppUpdaterActivity.this);
		dialog.setMessage(getString(messageId));
		// Not cancelable, so the dialog stays up until the handler dismisses it.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clean all pending handler messages
		handler.removeCallbacksAndMessages(null);
	}
}
