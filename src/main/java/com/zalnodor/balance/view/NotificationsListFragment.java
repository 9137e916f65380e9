/*
 * Lists notifications from a provider query sorted by account id, and lets the user create, edit,
 * delete or get help on them. a(Bundle) runs the query, builds the adapter and registers a content
 * observer. c(Bundle) then attaches that adapter, so a(Bundle) must run first. Options-menu and
 * context-menu selections both go through handleMenuItem, and creation is gated by setup status
 * and a free-tier row limit. s registers an update broadcast receiver and refreshes, t unregisters
 * that receiver, and u closes the cursor and removes the observer.
 */
package com.zalnodor.balance.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import com.zalnodor.balance.R;
import com.zalnodor.balance.dialog.DialogLauncher;
import com.zalnodor.balance.utils.HelpUtils;
import com.zalnodor.balance.utils.PremiumUtils;
import com.zalnodor.balance.core.model.Notification;
import com.zalnodor.balance.core.content.NotificationsContract;
import com.zalnodor.balance.core.content.dao.NotificationCursorMapper;
import com.zalnodor.balance.core.content.dao.SetupChecker;

public class NotificationsListFragment extends ListFragment implements View.OnClickListener 
{
	/**
	 * Kept in a field so the same instance registered in a(Bundle) can be unregistered in u().
	 */
	private CursorChangeObserver observer;
	private Cursor cursor;
	NotificationsAdapter adapter;
	/**
	 * Set from the long-pressed row's position or from a clicked row, and read by the edit and
	 * delete actions.
	 */
	private Notification selectedNotification = null;
	
	/**
	 * Registered in s() for the update event action and unregistered in t().
	 */
	private BroadcastReceiver updateReceiver = new UpdateEventReceiver(this);

	/**
	 * Uses the same launcher and tag as showNewDialog, but passes the notification's title and -1
	 * where the new-item path passes -1 and the mode.
	 */
	private void showEditDialog(Notification notification) 
	{
		DialogFragment dialog = DialogLauncher.create(this,
				R.string.new_notification_menu_label,  notification.getTitle(), -1); 
		dialog.show(getActivity().getSupportFragmentManager(), DialogLauncher.TAG);
	}

	private Notification getNotificationAt(int pos) 
	{
		// The cast relies on the adapter returning a cursor for a list position, which the mapper
		// reads into a Notification.
		Cursor cs = (Cursor) getListView().getItemAtPosition(pos);
		return NotificationCursorMapper.fromCursor(getActivity(),cs);
	}

	public static NotificationsListFragment newInstance() 
	{
		NotificationsListFragment f = new NotificationsListFragment();
		return f;
	}
	
	private void showNewDialog(int mode) 
	{  
        // A setup status of 0 blocks creation with a toast before any premium check.
        if (SetupChecker.getSetupStatus(getActivity().getApplicationContext()) == 0)
        {
			Toast.makeText(getActivity(), R.string.need_setup, Toast.LENGTH_LONG).show();
        	return;
    	}
        PremiumUtils.init(getActivity().getApplicationContext());
        if (!PremiumUtils.isPremium())
        {
        	PremiumUtils.init(getActivity().getApplicationContext());
        	// A user who is neither premium nor licensed is capped at 3 rows: with 3 rows the
        	// limit toast shows and no dialog opens, while with 2 rows the dialog opens.
        	if (!PremiumUtils.isLicensed() && adapter.getCount() >= 3)
        	{
        		String name = "3 " + getString(R.string.notifications);
        		String warningMsg = String.format(getString(R.string.free_version_limit), name);
        		Toast.makeText(getActivity(), warningMsg, Toast.LENGTH_LONG).show();
        		return;
        	}
        }
		// Mode 1 selects the notification label, and any other mode selects the coloring label.
		DialogFragment dialog = DialogLauncher.create(this,
				(mode == 1) ? R.string.new_notification_menu_label : R.string.new_coloring_menu_label, -1, mode); 
		dialog.show(getFragmentManager(), DialogLauncher.TAG);
	} 

	/**
	 * Returns true when the item id is handled here and false otherwise, so callers can fall back
	 * to the parent. Only context-menu items carry menu info, so only they update
	 * selectedNotification.
	 */
	private boolean handleMenuItem(MenuItem item) 
	{
		if (item.getMenuInfo() != null) 
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			selectedNotification = getNotificationAt(info.position);
		}
		if (item.getItemId() == R.id.newNotificationMenuItem) 
		{
			showNewDialog(1);
		} 
		else if (item.getItemId() == R.id.newColoringMenuItem)
		{
			showNewDialog(2);
		}
		else if (item.getItemId() == R.id.editNotificationMenuItem) 		
		{
			showEditDialog(selectedNotification);		
		} 
		else if (item.getItemId() == R.id.deleteNotificationMenuItem) 
		{
			// Copied to a local so the confirm listener keeps this row even if
			// selectedNotification changes before the user answers.
			Notification toDelete = selectedNotification;
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.notification_delete_message)
			.setPositiveButton(android.R.string.yes,
					new DeleteConfirmListener(this, toDelete))
			.setNegativeButton(android.R.string.no, new CancelClickListener(this))
			.show();
		} 
		else if (item.getItemId() == R.id.helpNotificationMenuItem) 
		{
			HelpUtils.openHelp(getActivity().getApplicationContext(), "notifications.html");
		} 
		else 
		{
			return false;
		}
		return true;
	}
	
	public final void refresh() 
	{
		// Re-runs the adapter cursor's query to pick up current provider data, so the adapter
		// built in a(Bundle) must already exist.
		adapter.getCursor().requery();
	}
	
	@Override
	public final View a(LayoutInflater inflater) 
    {
		View view = inflater.inflate(R.layout.notifications_list_fragment, null);
		// Tapping the empty-list image opens the new-notification dialog through onClick.
		ImageView emptyLabel = (ImageView) view.findViewById(android.R.id.empty);
		emptyLabel.setOnClickListener(this);
		return view;
	}
	
	@Override
	public final void a(Bundle savedInstanceState)
	{
	    super.c(savedInstanceState);
	    cursor = getActivity().getContentResolver().query(NotificationsContract.NOTIFICATIONS_URI, null, null, null,
	    		"notification_account_id ASC");
	    adapter = new NotificationsAdapter(this, getActivity(), R.layout.notification_row_layout, cursor);
	    setHasOptionsMenu(true);
	    
	    Handler handler = new Handler(getActivity().getMainLooper());
	    observer = new CursorChangeObserver(this, handler);
	    // Watches CONTENT_URI and its descendant URIs, while the rows themselves come from
	    // NOTIFICATIONS_URI.
	    getActivity().getContentResolver().registerContentObserver(NotificationsContract.CONTENT_URI, true, observer);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.notifications_options_menu, menu);
	}
	
	@Override
	public final boolean a(MenuItem item) 
	{
		return handleMenuItem(item) || super.a(item);
	}

	@Override
	public final void b(final int position) 
	{
		// A row click selects that row's notification and opens it for editing.
		selectedNotification = getNotificationAt(position);
		showEditDialog(selectedNotification);
	}
		
	@Override
	public final boolean b(MenuItem item) 
	{		
		return handleMenuItem(item) || super.b(item);
	}
	
	@Override
	public final void c(Bundle savedInstanceState) 
	{
		super.c(savedInstanceState);
		setListAdapter(adapter);
		// Makes long-pressing a row build the menu in onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);		
	}

	@Override
	public void onClick(View v) 
	{
		if (v.getId() == android.R.id.empty)
		{			
			showNewDialog(1);
		}		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater(); 
		inflater.inflate(R.menu.notification_context_menu, menu);
	}
	
	@Override
	public final void s()
	{
	    super.s();
	    getActivity().registerReceiver(updateReceiver, new IntentFilter("com.zalnodor.balance.service.UpdateEvent"));
	    // Requeries at once, so changes made while the receiver was unregistered are shown.
	    refresh();
	}
	
	@Override
	public final void t() 
	{
	    super.t();
	    getActivity().unregisterReceiver(updateReceiver);
	}
	
	@Override
	public final void u() 
	{
	    super.u();
	    // Closes the cursor queried in a(Bundle), then stops the content observer.
	    adapter.getCursor().close();
	    getActivity().getContentResolver().unregisterContentObserver(observer);
	}
}
