/*
 * Keeps a process-wide map from account id to the ids of widgets showing that account, and redraws
 * widgets through it. initWidgets fills the map from each placed widget's saved configuration,
 * bindWidget and unbindWidget change it, and the two update methods read it to pick widgets to
 * redraw. Each redraw loads that widget's configuration, has WidgetViewBuilder build RemoteViews
 * for the account, and hands them to AppWidgetManager.
 */
package com.zalnodor.balance.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.util.AccountPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles updates of widgets
 */
public final class WidgetUpdater
{
	// Account id -> ids of widgets showing it
	private static final Map<Integer, List<Integer>> accountWidgets = new ConcurrentHashMap<Integer, List<Integer>>();

	/**
	 * Binds every placed widget to the account its saved configuration shows, so updates reach
	 * widgets placed before this process started.
	 */
	public static void initWidgets(final Context ctx)
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
		for (Class<?> provider : new Class<?>[]{AccountWidget1x1.class, AccountWidget2x1.class})
		{
			for (int widgetId : widgetManager.getAppWidgetIds(new ComponentName(ctx, provider)))
			{
				// A widget with no stored configuration gets null here and stays unbound, so
				// account updates will not reach it.
				WidgetConfig config = AccountPrefs.loadWidgetBalance(ctx, widgetId);
				if (config != null)
					bindWidget(widgetId, config.getAccountId());
			}
		}
	}

	public static void updateWidget(final Context ctx, final int widgetId, final int accountId)
	{
		// Get account from DB
		Account account = AccountDao.loadAccount(ctx, accountId);
		drawWidget(ctx, widgetId, account);
	}

	/**
	 * Draws nothing when the widget has no stored configuration, or when the builder returns null
	 * for an unknown size code, so the widget keeps its last views.
	 */
	private static void drawWidget(final Context ctx, final int widgetId, final Account account)
	{
		// Load configuration
		WidgetConfig config = AccountPrefs.loadWidgetBalance(ctx, widgetId);
		if (config != null)
		{
			// Build another views
			RemoteViews views = WidgetViewBuilder.buildViews(ctx, account, config);
			if (views != null)
			{
				// Update this instance of widget
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
				widgetManager.updateAppWidget(widgetId, views);
			}
		}
	}

	/**
	 * Negative account ids are ignored. The ids are copied into an int array first so the redraw
	 * loop works on a fixed snapshot of the list.
	 */
	public static void updateAccountWidgets(final Context ctx, final int accountId)
	{
		synchronized (accountWidgets)
		{
			// Update account widgets
			if (accountId >= 0)
			{
				List<Integer> widgets = accountWidgets.get(accountId);
				if (widgets != null)
				{
					int[] widgetsArr = new int[widgets.size()];
					for (int i = 0; i < widgetsArr.length; i++)
						widgetsArr[i] = widgets.get(i);

					for (int widgetId : widgetsArr)
						updateWidget(ctx, widgetId, accountId);
				}
			}
		}
	}

	/**
	 * The list is created with the first widget bound to an account. Binding does not remove the
	 * widget from another account's list, so moving a widget to a new account needs unbindWidget
	 * first.
	 */
	public static void bindWidget(final int widgetId, final int accountId)
	{
		List<Integer> widgetIds = accountWidgets.get(accountId);
		if (widgetIds == null)
		{
			widgetIds = new ArrayList<Integer>();
			accountWidgets.put(accountId, widgetIds);
		}
		
		addIfAbsent(widgetIds, widgetId);
	}

	/**
	 * Removes at most one copy of the widget id from each account's list, and emptied lists stay
	 * in the map. The loop breaks right after remove, so the list's iterator is not advanced after
	 * its list has changed.
	 */
	public static void unbindWidget(final int widgetId)
	{
		Iterator<Integer> accounts = accountWidgets.keySet().iterator();
		while (accounts.hasNext())
		{
			int accountId = accounts.next();
			List<Integer> widgets = accountWidgets.get(accountId);
			if (widgets != null)
			{
				Iterator<Integer> widgetIds = widgets.iterator();
				final int widgetsSize = widgets.size();
				for (int i = 0; i < widgetsSize; i++)
				{
					if (widgetIds.next() == widgetId)
					{
						widgets.remove(Integer.valueOf(widgetId));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Linear scan comparing unboxed values that stops at the first match. Example: with [4, 7],
	 * adding 7 matches at index 1 and nothing changes; adding 9 gives [4, 7, 9].
	 */
	@SuppressWarnings("ConstantConditions")
	private static void addIfAbsent(Collection<Integer> collection, int widgetId)
	{
		final int collectionSize = collection.size();
		int index = 0;
		Iterator<Integer> widgetIds = collection.iterator();
		boolean contains = false;
		while (index < collectionSize && !contains)
		{
			if (widgetIds.next() == widgetId)
				contains = true;
			index++;
		}
		
		if (!contains)
			collection.add(widgetId);
	}

	/**
	 * Loads each bound account once and draws all its widgets with that object. An account whose
	 * load returns null is skipped, and its widgets keep their last views.
	 */
	public static void updateAllWidgets(final Context ctx)
	{
		synchronized (accountWidgets)
		{
			Iterator<Integer> accounts = accountWidgets.keySet().iterator();
			while (accounts.hasNext())
			{
				int accountId = accounts.next();
				Account account = AccountDao.loadAccount(ctx, accountId);
				if (account != null)
				{
					List<Integer> widgets = accountWidgets.get(accountId);
					if (widgets != null)
					{
						Iterator<Integer> widgetsIterator = widgets.iterator();
						while (widgetsIterator.hasNext())
						{
							Integer widgetId = widgetsIterator.next();
							if (widgetId != null)
								drawWidget(ctx, widgetId, account);
						}
					}
				}
			}
		}
	}
}
