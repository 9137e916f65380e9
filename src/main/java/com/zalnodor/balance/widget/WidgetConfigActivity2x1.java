/*
 * Reuses the whole 1x1 configuration flow for the 2x1 widget, changing only the size type and the
 * dialog title.
 */
package com.zalnodor.balance.widget;

import com.zalnodor.balance.R;

public class WidgetConfigActivity2x1 extends WidgetConfigActivity1x1 {

    @Override
    public final int getWidgetType() {
        return WidgetConfig.SIZE_2x1;
    }

    @Override
    public final int getTitleResId() {
        return R.string.widget_name_2x1;
    }
}
