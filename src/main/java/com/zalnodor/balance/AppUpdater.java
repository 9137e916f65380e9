/*
 * Runs one of three account-data jobs chosen by an int command in the launching intent: 2 loads
 * from a backup file, 3 saves and 4 resets. onCreate stores the command and file name. onResume
 * stops AccountsService, shows the progress dialog whose id equals the command, and starts the
 * matching task on a new thread. Any other command closes the activity at once.
 */
package com.zalnodor.balance;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Загружает, сохраняет или сбрасывает данные счетов.
 * Процедура выполняется в отдельном потоке, пока сервис счетов остановлен.
 */

public class AppUpdater extends Activity {
	private int command = 0;
	/**
	 * Static, so onResume reads the name from the class rather than the intent; it is null when
	 * the extra is absent.
	 */
	static String backupFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//get params
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without this key the command stays 0, and onResume then finishes the activity.
			if (extras.containsKey("APP_UPDATER_COMMAND_EXTRA")) {
				command = extras.getInt("APP_UPDATER_COMMAND_EXTRA");
				backupFileName = extras.getString("BACKUP_FILENAME_EXTRA");
			}
		}
	}

	Handler handler = new UpdateHandler(this);

	/**
	 * Not cancelable, so the back key cannot dismiss the dialog while the task runs.
	 */
	private Dialog createProgressDialog(int message) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(message));
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog ids equal the command values used by showDialog in onResume.
			case 2:
				dialog = createProgressDialog(R.string.app_updater_load_accounts);
				break;
			case 3:
				dialog = createProgressDialog(R.string.app_updater_save_accounts);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start the work in another thread
		switch (command) {
			case 2:
			{
				// scheduleUpdates runs right after start() and does not wait for the thread to
				// finish.
				getApplicationContext().stopService(new Intent(getApplicationContext(), AccountsService.class));
				showDialog(2);
				String backupFileName = AppUpdater.backupFileName;
				new Thread(new LoadAccountsTask(this, backupFileName)).start();
				AccountsService.scheduleUpdates(getApplicationContext());
				break;
			}
			case 3:
			{
				getApplicationContext().stopService(new Intent(getApplicationContext(), AccountsService.class));
				showDialog(3);
				new Thread(new SaveAccountsTask(this)).start();
				AccountsService.scheduleUpdates(getApplicationContext());
				break;
			}
			case 4:
			{
				// Reset shows no dialog and does not call scheduleUpdates.
				getApplicationContext().stopService(new Intent(getApplicationContext(), AccountsService.class));
				new Thread(new ResetAccountsTask(this)).start();
				break;
			}
			default:
				finish();
		}
	}
}
