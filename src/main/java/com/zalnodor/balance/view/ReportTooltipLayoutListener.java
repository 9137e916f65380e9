/*
 * Defers the send-report tooltip until the first global layout after registration, when the button
 * has a size to position against.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalnodor.balance.R;

final class ReportTooltipLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View view;
    private final Context context;

    ReportTooltipLayoutListener(View view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first makes the listener run once. Without this, each later layout would
        // open another tooltip.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        // тултип показывается, когда кнопка уже измерена
        new TooltipPopup(context.getString(R.string.send_report_menu_label)).show(context, view);
        view.requestLayout();
        view.invalidate();
    }
}
