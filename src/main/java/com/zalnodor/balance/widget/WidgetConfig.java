package com.zalnodor.balance.widget;

import android.text.TextUtils;

/**
 * Widget configuration
 */
public final class WidgetConfig
{
	// Sizes
	public static final int SIZE_1x1 = 0;
	public static final int SIZE_2x1 = 1;
	// Themes
	public static final int WIDGET_THEME_LIGHT = 0;
	// Background
	public static final int BACKGROUND_TRANSPARENT = 0;
	public static final int BACKGROUND_20 = 1;
	public static final int BACKGROUND_40 = 2;
	public static final int BACKGROUND_60 = 3;
	public static final int BACKGROUND_80 = 4;
	public static final int BACKGROUND_100 = 5;
	// Balance mode
	public static final int BALANCE_MODE_ONLY_VALUE = 0;
	public static final int BALANCE_MODE_ONLY_PREFIX = 1;
	public static final int BALANCE_MODE_ONLY_POSTFIX = 2;
	// Dynamic modes
	public static final int DYNAMIC_MODE_DAILY_MONTHLY = 0;
	public static final int DYNAMIC_MODE_MONTHLY = 1;
	public static final int DYNAMIC_MODE_DAILY = 2;
	// Text size modes
	public static final int MODE_SMALL = 0;
	public static final int MODE_NORMAL = 1;
	public static final int MODE_BIG = 2;
	// Margin modes
	public static final int MARGIN_SMALL = 0;
	public static final int MARGIN_NORMAL = 1;
	public static final int MARGIN_BIG = 2;
	
	// Widget params (just for convenience)
	private int accountId;
	/**
	 * dynamicMode is set only by parse or setDynamicMode, so it defaults to 0, which is
	 * daily-monthly.
	 */
	private int dynamicMode;
	// Widget properties
	private int size = SIZE_1x1;
	private int theme = WIDGET_THEME_LIGHT;
	private int background = BACKGROUND_80;
	private int balanceMode = BALANCE_MODE_ONLY_VALUE;
	private int accountCount = 3;
	/**
	 * 0 hides the delta; any other value n selects slot n-1.
	 */
	private int dynamicIndex = 2;
	private int textSize = MODE_NORMAL;
	private int margin = MARGIN_NORMAL;
	private int widgetId;

	/**
	 * Create empty configuration
	 */
	public WidgetConfig()
	{ }

	public WidgetConfig(final int widgetId, int size)
	{
		this.widgetId = widgetId;
		this.size = size;
	}

	/**
	 * @return current widget id
	 */
	public final int getWidgetId()
	{
		return widgetId;
	}

	/**
	 * @return current account id
	 */
	public final int getAccountId()
	{
		return accountId;
	}

	/**
	 * Parse widget parameters from string
	 *
	 * @param stringConfig colon-separated parameters
	 * @return widget configuration
	 */
	public static WidgetConfig parse(String stringConfig)
	{
		WidgetConfig config;
		if (TextUtils.isEmpty(stringConfig))
			config = null;
		else
		{
			config = new WidgetConfig();
			String params[] = stringConfig.split(":");
			for (int paramNum = 0; paramNum < params.length; paramNum++)
			{
				int param = Integer.parseInt(params[paramNum]);
				switch (paramNum)
				{
					case 0:
						config.accountId = param;
					break;
					case 1:
						config.widgetId = param;
					break;
					case 2:
						config.size = param;
					break;
					case 3:
						config.theme = param;
					break;
					case 4:
						config.balanceMode = param;
					break;
					case 5:
						config.background = param;
					break;
					case 6:
						config.accountCount = param;
					break;
					case 7:
						config.dynamicIndex = param;
					break;
					case 8:
						config.dynamicMode = param;
					break;
					case 9:
						config.textSize = param;
					break;
					case 10:
						config.margin = param;
					break;
				}
			}
		}

		return config;
	}

	/**
	 * @return current widget size code
	 */
	public final int getSize()
	{
		return size;
	}

	/**
	 * @return widget theme code
	 */
	public final int getTheme()
	{
		return theme;
	}

	/**
	 * @param accountId id of account on this widget
	 */
	public final void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	/**
	 * @return widget background code
	 */
	public final int getBackground()
	{
		return background;
	}

	/**
	 * @return widget balance mode code
	 */
	public final int getBalanceMode()
	{
		return balanceMode;
	}

	/**
	 * @param theme theme code to set
	 */
	public final void setTheme(int theme)
	{
		this.theme = theme;
	}

	/**
	 * @return count of displayed accounts
	 */
	public final int getAccountCount()
	{
		return accountCount;
	}

	/**
	 * @param background code of background to set
	 */
	public final void setBackground(int background)
	{
		this.background = background;
	}

	/**
	 * @return dynamic index
	 */
	public final int getDynamicIndex()
	{
		return dynamicIndex;
	}

	/**
	 * @param balanceMode balance mode code to set
	 */
	public final void setBalanceMode(int balanceMode)
	{
		this.balanceMode = balanceMode;
	}

	/**
	 * @return dynamic mode
	 */
	public final int getDynamicMode()
	{
		return dynamicMode;
	}

	/**
	 * @param accountCount account count to set
	 */
	public final void setAccountCount(int accountCount)
	{
		this.accountCount = accountCount;
	}

	/**
	 * @return margin code
	 */
	public final int getMargin()
	{
		return margin;
	}

	/**
	 * @param dynamicIndex index to set
	 */
	public final void setDynamicIndex(int dynamicIndex)
	{
		this.dynamicIndex = dynamicIndex;
	}

	/**
	 * @return text size mode code
	 */
	public final int getTextSize()
	{
		return textSize;
	}

	/**
	 * @param dynamicMode mode to set
	 */
	public final void setDynamicMode(int dynamicMode)
	{
		this.dynamicMode = dynamicMode;
	}

	/**
	 * @param margin margin code to set
	 */
	public final void setMargin(int margin)
	{
		this.margin = margin;
	}

	@Override
	public final String toString()
	{
		// This is the stored form that parse reads back, so keep the field order unchanged.
		return "" + accountId + ":" + widgetId + ":" + size + ":" + theme + ":"
		       + balanceMode + ":" + background + ":" + accountCount + ":" + dynamicIndex
			   + ":" + dynamicMode + ":" + textSize + ":" + margin;
	}

	/**
	 * @param textSize text size mode code to set
	 */
	public final void setTextSize(int textSize)
	{
		this.textSize = textSize;
	}
}
