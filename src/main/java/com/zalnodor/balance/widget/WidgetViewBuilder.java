/*
 * Builds the RemoteViews for one account widget from the account and its WidgetConfig. buildViews
 * branches on the size code: the 1x1 branch picks a layout by theme and margin, the 2x1 branch by
 * theme only, and any other code yields null. Each branch then sets the background, click intents,
 * icon, name, update time, main balance, up to four extra balances, delta text and a status icon.
 * The helpers share two static fields, textScale and density, which each branch updates before its
 * first applyTextSize call.
 */
package com.zalnodor.balance.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.repository.IconLoader;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.view.BalanceFormatter;

/**
 * Builds views for widgets
 */
public final class WidgetViewBuilder
{
	/**
	 * Multiplier for every font size, set by updateTextScale and kept between builds.
	 */
	private static float textScale;
	/**
	 * Display density of the latest build, used to turn pixel dimensions back into dp.
	 */
	private static float density;

	/**
	 * The account must be non-null, since its fields are read without a check. Returns null only
	 * for a size code other than 1x1 or 2x1.
	 */
	public static RemoteViews buildViews(final Context ctx, final Account acc, final WidgetConfig conf)
	{
		RemoteViews res;
		
		switch (conf.getSize())
		{
			// 1x1
			case WidgetConfig.SIZE_1x1:
				AppSettings appConf = AppSettings.getInstance(ctx);

				// This must run before any applyTextSize call. If the text size code is not one of the
				// three known modes, textScale keeps the value left by the previous widget, or 0
				// on the first build, and 0 makes every font size 0.
				updateTextScale(conf);
				// Must also be set before the first applyTextSize call, which divides by it.
				density = ctx.getResources().getDisplayMetrics().density;

				// Create click pending intents
				PendingIntent piClick = AccountWidget.createPendingIntent(ctx, conf, appConf.getWidgetOnClick());
				PendingIntent piIconClick = AccountWidget.createPendingIntent(ctx, conf, appConf.getWidgetIconOnClick());

				// Prepare widget views
				if (conf.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
				{
					// The margin code picks one of three light layouts, and any other code leaves
					// layoutId at 0.
					int layoutId = 0;
					switch (conf.getMargin())
					{
						case WidgetConfig.MARGIN_SMALL:
							layoutId = R.layout.widget_1x1_layout_light_margin_small;
						break;
						case WidgetConfig.MARGIN_NORMAL:
							layoutId = R.layout.widget_1x1_layout_light_margin_normal;
						break;
						case WidgetConfig.MARGIN_BIG:
							layoutId = R.layout.widget_1x1_layout_light_margin_big;
						break;
					}
					res = new RemoteViews(ctx.getPackageName(), layoutId);
				}
				else
				{
					// Every theme code other than light takes the dark layouts.
					int layoutId = 0;
					switch (conf.getMargin())
					{
						case WidgetConfig.MARGIN_SMALL:
							layoutId = R.layout.widget_1x1_layout_dark_margin_small;
						break;
						case WidgetConfig.MARGIN_NORMAL:
							layoutId = R.layout.widget_1x1_layout_dark_margin_normal;
						break;
						case WidgetConfig.MARGIN_BIG:
							layoutId = R.layout.widget_1x1_layout_dark_margin_big;
						break;
					}
					res = new RemoteViews(ctx.getPackageName(), layoutId);
				}

				// Runs after the layout is created because it targets the background image view
				// inside that layout.
				applyBackground(res, conf);

				// Apply on click
				res.setOnClickPendingIntent(R.id.widget_layout_1x1, piClick);
				// The icon gets its own intent in addition to the one on the root layout.
				res.setOnClickPendingIntent(R.id.widget_1x1_icon, piIconClick);

				// Icon
				Bitmap iconBitmap = IconLoader.loadIconSync(ctx, acc.getProviderType());
				// When no icon bitmap is loaded, the image from the layout stays.
				if (iconBitmap != null)
					res.setImageViewBitmap(R.id.widget_1x1_icon, iconBitmap);

				// Account name
				res.setTextViewText(R.id.widget_1x1_account_name, acc.getName());
				// getDimension returns pixels, and applyTextSize converts them with the current
				// density and scale.
				applyTextSize(res, R.id.widget_1x1_account_name,
				              ctx.getResources().getDimension(R.dimen.widget_text_1));

				// Time of update
				res.setTextViewText(R.id.widget_1x1_time_update,
				                    BalanceFormatter.formatTimestamp(acc.getUpdateTime()));
				applyTextSize(res, R.id.widget_1x1_time_update,
				              ctx.getResources().getDimension(R.dimen.widget_text_0));

				// Balance
				Amount balance = acc.getItem(0);
				// Slot 0 is the main balance. If the account has none, a zero Amount is shown.
				// Otherwise the amount is reloaded from BalanceDao by id, so the text and the
				// deltas below come from stored data and not from the account's copy.
				if(balance == null)
					balance = new Amount(0.0);
				else
					balance = BalanceDao.getBalance(ctx, balance.getId());
				StringBuilder balanceText = new StringBuilder();
				// Prefix mode writes the unit, a space, then the value. Postfix mode writes the
				// value, a space, then the unit. Value-only mode and any other code write just the
				// value.
				if (conf.getBalanceMode() == WidgetConfig.BALANCE_MODE_ONLY_PREFIX)
					balanceText.append(balance.getUnit()).append(" ");
				balanceText.append(BalanceFormatter.formatBalance(balance, false));
				if (conf.getBalanceMode() == WidgetConfig.BALANCE_MODE_ONLY_POSTFIX)
					balanceText.append(" ").append(balance.getUnit());
				res.setTextViewText(R.id.widget_1x1_account_balance, balanceText.toString());
				// The colour comes from the reloaded amount's status together with the account's
				// status.
				setBalanceColor(ctx, balance, acc.getStatus(), conf, res, R.id.widget_1x1_account_balance);
				applyTextSize(res, R.id.widget_1x1_account_balance,
				              ctx.getResources().getDimension(R.dimen.widget_text_4));

				// Additional balance lists
				if (acc.getItem(1) != null && conf.getAccountCount() >= 2)
				{
					// Extra slot n is shown only when the account has an item there and
					// accountCount is at least n + 1; otherwise it is hidden with GONE. Example:
					// accountCount 3 shows slots 1 and 2 and hides 3 and 4. These items are
					// formatted straight from the account, without a reload.
					res.setTextViewText(R.id.widget_1x1_additional_balance1,
					                    BalanceFormatter.formatBalance(acc.getItem(1), true));
					res.setViewVisibility(R.id.widget_1x1_additional_balance1, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(1), acc.getStatus(), conf, res,
					                R.id.widget_1x1_additional_balance1);
					applyTextSize(res, R.id.widget_1x1_additional_balance1,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_1x1_additional_balance1, View.GONE);

				if (acc.getItem(2) != null && conf.getAccountCount() >= 3)
				{
					res.setTextViewText(R.id.widget_1x1_additional_balance2,
					                    BalanceFormatter.formatBalance(acc.getItem(2), true));
					res.setViewVisibility(R.id.widget_1x1_additional_balance2, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(2), acc.getStatus(), conf, res,
					                R.id.widget_1x1_additional_balance2);
					applyTextSize(res, R.id.widget_1x1_additional_balance2,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_1x1_additional_balance2, View.GONE);

				if (acc.getItem(3) != null && conf.getAccountCount() >= 4)
				{
					res.setTextViewText(R.id.widget_1x1_additional_balance3,
					                    BalanceFormatter.formatBalance(acc.getItem(3), true));
					res.setViewVisibility(R.id.widget_1x1_additional_balance3, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(3), acc.getStatus(), conf, res,
					                R.id.widget_1x1_additional_balance3);
					applyTextSize(res, R.id.widget_1x1_additional_balance3,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_1x1_additional_balance3, View.GONE);

				// accountCount 5 or more is needed to show all four extra slots, so the default of
				// 3 leaves this one hidden.
				if (acc.getItem(4) != null && conf.getAccountCount() >= 5)
				{
					res.setTextViewText(R.id.widget_1x1_additional_balance4,
					                    BalanceFormatter.formatBalance(acc.getItem(4), true));
					res.setViewVisibility(R.id.widget_1x1_additional_balance4, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(4), acc.getStatus(), conf, res,
					                R.id.widget_1x1_additional_balance4);
					applyTextSize(res, R.id.widget_1x1_additional_balance4,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_1x1_additional_balance4, View.GONE);

				// Dynamic balance
				if (conf.getDynamicIndex() == 0)
					res.setViewVisibility(R.id.widget_1x1_account_dinamic_balance, View.GONE);
				else
				{
					// A nonzero dynamicIndex shows one delta line, taken from the main balance.
					res.setViewVisibility(R.id.widget_1x1_account_dinamic_balance, View.VISIBLE);
					double dynamic;
					// dynamicIndex is 1-based and 0 means hidden, so index 1 reads slot 0. The
					// minus delta is negated, so in daily-monthly mode the result is plus less
					// minus.
					int index = conf.getDynamicIndex() - 1;
					// Example: dynamicIndex 2 reads slot 1. With a plus delta of 30 and a minus
					// delta of 10, daily-monthly gives 20, monthly gives -10 and daily gives 30.
					// An unknown mode shows 0.
					switch (conf.getDynamicMode())
					{
						case WidgetConfig.DYNAMIC_MODE_DAILY_MONTHLY:
							dynamic = balance.getPlusDelta(index) - balance.getMinusDelta(index);
						break;
						case WidgetConfig.DYNAMIC_MODE_MONTHLY:
							dynamic = -balance.getMinusDelta(index);
						break;
						case WidgetConfig.DYNAMIC_MODE_DAILY:
							dynamic = balance.getPlusDelta(index);
						break;
						default:
							dynamic = 0;
					}

					// The delta is formatted with the main balance's fractional flag.
					res.setTextViewText(R.id.widget_1x1_account_dinamic_balance,
					                    BalanceFormatter.formatDelta(dynamic, balance.isFractional()));
					applyTextSize(
						res,
						R.id.widget_1x1_account_dinamic_balance,
						ctx.getResources().getDimension(R.dimen.widget_text_0));
				}

				// Status
				if (acc.hasError())
				{
					// An error takes priority over every status code. The status checks run only
					// when hasError is false, and any status not listed hides the icon.
					res.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
					res.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_error);
				}
				else if (acc.getStatus() == 2
					|| acc.getStatus() == 21)
				{
					res.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
					res.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_to_update);
				}
				else if (acc.getStatus() == 3)
				{
					res.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
					res.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_updating);
				}
				else
					res.setViewVisibility(R.id.widget_1x1_status, View.GONE);
			break;

			// 2x1
			case WidgetConfig.SIZE_2x1:
				// Same steps as the 1x1 branch with 2x1 view ids, except that the margin code is
				// ignored and the margin_big layouts are always used, the account name is sized
				// from widget_text_4, and two delta lines are shown.
				AppSettings appConf2 = AppSettings.getInstance(ctx);

				// As in the 1x1 branch, this must come before the first applyTextSize call.
				updateTextScale(conf);
				density = ctx.getResources().getDisplayMetrics().density;

				// Create click pending intents
				PendingIntent piClick2 = AccountWidget.createPendingIntent(ctx, conf, appConf2.getWidgetOnClick());
				PendingIntent piIconClick2 = AccountWidget.createPendingIntent(ctx, conf, appConf2.getWidgetIconOnClick());

				// Prepare widget views
				if (conf.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
					res = new RemoteViews(ctx.getPackageName(), R.layout.widget_2x1_layout_light_margin_big);
				else
					res = new RemoteViews(ctx.getPackageName(), R.layout.widget_2x1_layout_dark_margin_big);

				applyBackground(res, conf);

				// Apply on click
				res.setOnClickPendingIntent(R.id.widget_layout_2x1, piClick2);
				res.setOnClickPendingIntent(R.id.widget_2x1_icon, piIconClick2);

				// Icon
				Bitmap iconBitmap2 = IconLoader.loadIconSync(ctx, acc.getProviderType());
				if (iconBitmap2 != null)
					res.setImageViewBitmap(R.id.widget_2x1_icon, iconBitmap2);

				// Account name
				res.setTextViewText(R.id.widget_2x1_account_name, acc.getName());
				applyTextSize(res, R.id.widget_2x1_account_name,
				              ctx.getResources().getDimension(R.dimen.widget_text_4));

				// Time of update
				res.setTextViewText(R.id.widget_2x1_time_update,
				                    BalanceFormatter.formatTimestamp(acc.getUpdateTime()));
				applyTextSize(res, R.id.widget_2x1_time_update,
				              ctx.getResources().getDimension(R.dimen.widget_text_0));

				// Balance
				Amount balance2 = acc.getItem(0);
				// Same main-balance handling as in 1x1: a zero Amount when slot 0 is empty, and
				// otherwise the amount loaded from BalanceDao.
				if(balance2 == null)
					balance2 = new Amount(0.0);
				else
					balance2 = BalanceDao.getBalance(ctx, balance2.getId());
				StringBuilder balanceText2 = new StringBuilder();
				if (conf.getBalanceMode() == WidgetConfig.BALANCE_MODE_ONLY_PREFIX)
					balanceText2.append(balance2.getUnit()).append(" ");
				balanceText2.append(BalanceFormatter.formatBalance(balance2, false));
				if (conf.getBalanceMode() == WidgetConfig.BALANCE_MODE_ONLY_POSTFIX)
					balanceText2.append(" ").append(balance2.getUnit());
				res.setTextViewText(R.id.widget_2x1_account_balance, balanceText2.toString());
				setBalanceColor(ctx, balance2, acc.getStatus(), conf, res, R.id.widget_2x1_account_balance);
				applyTextSize(res, R.id.widget_2x1_account_balance,
				              ctx.getResources().getDimension(R.dimen.widget_text_4));

				// Additional balance lists
				if (acc.getItem(1) != null && conf.getAccountCount() >= 2)
				{
					res.setTextViewText(R.id.widget_2x1_additional_balance1,
					                    BalanceFormatter.formatBalance(acc.getItem(1), true));
					res.setViewVisibility(R.id.widget_2x1_additional_balance1, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(1), acc.getStatus(), conf, res,
					                R.id.widget_2x1_additional_balance1);
					applyTextSize(res, R.id.widget_2x1_additional_balance1,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_2x1_additional_balance1, View.GONE);

				if (acc.getItem(2) != null && conf.getAccountCount() >= 3)
				{
					res.setTextViewText(R.id.widget_2x1_additional_balance2,
					                    BalanceFormatter.formatBalance(acc.getItem(2), true));
					res.setViewVisibility(R.id.widget_2x1_additional_balance2, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(2), acc.getStatus(), conf, res,
					                R.id.widget_2x1_additional_balance2);
					applyTextSize(res, R.id.widget_2x1_additional_balance2,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_2x1_additional_balance2, View.GONE);

				if (acc.getItem(3) != null && conf.getAccountCount() >= 4)
				{
					res.setTextViewText(R.id.widget_2x1_additional_balance3,
					                    BalanceFormatter.formatBalance(acc.getItem(3), true));
					res.setViewVisibility(R.id.widget_2x1_additional_balance3, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(3), acc.getStatus(), conf, res,
					                R.id.widget_2x1_additional_balance3);
					applyTextSize(res, R.id.widget_2x1_additional_balance3,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_2x1_additional_balance3, View.GONE);

				if (acc.getItem(4) != null && conf.getAccountCount() >= 5)
				{
					res.setTextViewText(R.id.widget_2x1_additional_balance4,
					                    BalanceFormatter.formatBalance(acc.getItem(4), true));
					res.setViewVisibility(R.id.widget_2x1_additional_balance4, View.VISIBLE);
					setBalanceColor(ctx, acc.getItem(4), acc.getStatus(), conf, res,
					                R.id.widget_2x1_additional_balance4);
					applyTextSize(res, R.id.widget_2x1_additional_balance4,
					              ctx.getResources().getDimension(R.dimen.widget_text_3));
				}
				else
					res.setViewVisibility(R.id.widget_2x1_additional_balance4, View.GONE);

				// Dynamic balance
				if (conf.getDynamicIndex() == 0)
				{
					// dynamicIndex 0 hides both delta lines.
					res.setViewVisibility(R.id.widget_2x1_account_dinamic_balance1, View.GONE);
					res.setViewVisibility(R.id.widget_2x1_account_dinamic_balance2, View.GONE);
				}
				else
				{
					res.setViewVisibility(R.id.widget_2x1_account_dinamic_balance1, View.VISIBLE);
					// Compute first
					double dynamic;
					// The first line reads the slot chosen by dynamicIndex.
					int index = conf.getDynamicIndex() - 1;
					switch (conf.getDynamicMode())
					{
						case WidgetConfig.DYNAMIC_MODE_DAILY_MONTHLY:
							dynamic = balance2.getPlusDelta(index) - balance2.getMinusDelta(index);
						break;
						case WidgetConfig.DYNAMIC_MODE_MONTHLY:
							dynamic = -balance2.getMinusDelta(index);
						break;
						case WidgetConfig.DYNAMIC_MODE_DAILY:
							dynamic = balance2.getPlusDelta(index);
						break;
						default:
							dynamic = 0;
					}

					res.setTextViewText(R.id.widget_2x1_account_dinamic_balance1,
					                    BalanceFormatter.formatDelta(dynamic, balance2.isFractional()));
					applyTextSize(
						res,
						R.id.widget_2x1_account_dinamic_balance1,
						ctx.getResources().getDimension(R.dimen.widget_text_0));

					// Compute second
					res.setViewVisibility(R.id.widget_2x1_account_dinamic_balance2, View.VISIBLE);
					double dynamic2;
					// The second line always reads slot 3, whatever dynamicIndex is, and uses the
					// same mode. Example: dynamicIndex 1 puts slot 0 on the first line and slot 3
					// on the second, and with dynamicIndex 4 both lines show the same slot.
					switch (conf.getDynamicMode())
					{
						case WidgetConfig.DYNAMIC_MODE_DAILY_MONTHLY:
							dynamic2 = balance2.getPlusDelta(3) - balance2.getMinusDelta(3);
						break;
						case WidgetConfig.DYNAMIC_MODE_MONTHLY:
							dynamic2 = -balance2.getMinusDelta(3);
						break;
						case WidgetConfig.DYNAMIC_MODE_DAILY:
							dynamic2 = balance2.getPlusDelta(3);
						break;
						default:
							dynamic2 = 0;
					}

					res.setTextViewText(R.id.widget_2x1_account_dinamic_balance2,
					                    BalanceFormatter.formatDelta(dynamic2, balance2.isFractional()));
					applyTextSize(res, R.id.widget_2x1_account_dinamic_balance2,
					              ctx.getResources().getDimension(R.dimen.widget_text_0));
				}

				// Status
				if (acc.hasError())
				{
					res.setViewVisibility(R.id.widget_2x1_status, View.VISIBLE);
					res.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_error);
				}
				else if (acc.getStatus() == 2
					|| acc.getStatus() == 21)
				{
					res.setViewVisibility(R.id.widget_2x1_status, View.VISIBLE);
					res.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_to_update);
				}
				else if (acc.getStatus() == 3)
				{
					res.setViewVisibility(R.id.widget_2x1_status, View.VISIBLE);
					res.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_updating);
				}
				else
					res.setViewVisibility(R.id.widget_2x1_status, View.GONE);
			break;

			// Unknown
			default:
				// drawWidget treats null as nothing to draw and leaves the widget unchanged.
				res = null;
		}

		return res;
	}

	/**
	 * Maps the text size code to a text scale: small gives 0.8, normal 0.9 and big 1.0.
	 */
	private static void updateTextScale(WidgetConfig config)
	{
		switch (config.getTextSize())
		{
			case WidgetConfig.MODE_SMALL:
				textScale = 0.8f;
			break;
			case WidgetConfig.MODE_NORMAL:
				textScale = 0.9f;
			break;
			case WidgetConfig.MODE_BIG:
				textScale = 1.0f;
			break;
		}
	}

	/**
	 * Any theme code other than light gets the dark text colour.
	 */
	private static void setBalanceColor(Context ctx, Amount balance, int status, WidgetConfig config, 
	                                    RemoteViews res, int textViewId)
	{
		// Red is used only when the amount status is 2 and the account status is 1. Otherwise the
		// theme's normal text colour is used.
		if (balance.getStatus() == 2 && status == 1)
			res.setTextColor(textViewId, Color.RED);
		else if (config.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
			res.setTextColor(textViewId, ctx.getResources().getColor(R.color.widget_text_color_light));
		else
			res.setTextColor(textViewId, ctx.getResources().getColor(R.color.widget_text_color_dark));
	}

	/**
	 * Converts a pixel dimension to dp, scales it and truncates it to an int sp size. Example: 24
	 * px at density 2.0 with the normal scale of 0.9 gives 24 / 2 = 12, then 12 * 0.9 = 10.8, so
	 * the size is 10 sp.
	 */
	private static void applyTextSize(RemoteViews res, int id, float size)
	{
		int fontSize = (int) (size / density * textScale);

		// setTextViewTextSize exists from API 16. Older versions call TextView.setTextSize(float)
		// through setFloat, and that call also takes sp.
		if (Build.VERSION.SDK_INT >= 16)
			res.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, fontSize);
		else
			// Reflexion from RemoteView for API < 16
			res.setFloat(id, "setTextSize", fontSize);
	}

	/**
	 * Transparent uses one drawable for both themes, and each other level picks a light or dark
	 * variant by theme. An unknown code sets nothing, so the layout's own background stays.
	 */
	private static void applyBackground(RemoteViews res, WidgetConfig config)
	{
		switch (config.getBackground())
		{
			case WidgetConfig.BACKGROUND_TRANSPARENT:
				res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_transparent);
			break;
			case WidgetConfig.BACKGROUND_20:
				if (config.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_20);
				else
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_20);
			break;
			case WidgetConfig.BACKGROUND_40:
				if (config.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_40);
				else
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_40);
			break;
			case WidgetConfig.BACKGROUND_60:
				if (config.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_60);
				else
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_60);
			break;
			case WidgetConfig.BACKGROUND_80:
				if (config.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_80);
				else
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_80);
			break;
			case WidgetConfig.BACKGROUND_100:
				if (config.getTheme() == WidgetConfig.WIDGET_THEME_LIGHT)
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_100);
				else
					res.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_100);
			break;
		}
	}
}
