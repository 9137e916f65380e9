/*
 * Moves the tooltip text once it has been measured. The text sits above the anchor, centered on it
 * horizontally but kept inside the decor view, and the bubble is told where the anchor's center
 * falls. It runs only once per tooltip.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zalnodor.balance.view.bubble.BubbleDrawable;

final class TooltipPositioner implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View anchor;
    private final TextView textView;
    private final int[] anchorLocation;
    private final Context context;
    private final View decorView;
    private final TooltipPopup popup;
    private final BubbleDrawable bubble;

    TooltipPositioner(TooltipPopup popup, TextView textView, int[] anchorLocation,
                      Context context, View anchor, View decorView, BubbleDrawable bubble) {
        this.popup = popup;
        this.textView = textView;
        this.anchorLocation = anchorLocation;
        this.context = context;
        this.anchor = anchor;
        this.decorView = decorView;
        this.bubble = bubble;
    }

    @Override
    public void onGlobalLayout() {
        textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        int height = textView.getMeasuredHeight();
        int width = textView.getMeasuredWidth();
        // The top margin places the text above the anchor's top, less the status bar height. For
        // example, anchor y 500, text height 80 and status bar 24 give 396.
        int top = anchorLocation[1] - height - statusBarHeight(context);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        params.topMargin = top;
        int offset = anchor.getMeasuredWidth() / 2;
        // With anchor x 20, anchor width 40 and text width 200, this gives 20 + 20 - 100 = -60,
        // which is clamped to 0. On a 480-wide decor, a result of 350 would become 280.
        int leftMargin = anchorLocation[0] + offset - width / 2;
        if (leftMargin < 0) {
            leftMargin = 0;
        } else if ((leftMargin + width) > decorView.getMeasuredWidth()) {
            leftMargin = decorView.getMeasuredWidth() - width;
        }
        params.leftMargin = leftMargin;
        // The point's x is the anchor center relative to the text's left edge, minus 8, so the
        // example above gives 32. Its y is the anchor's top.
        bubble.setAnchor(2, 8, new Point(anchorLocation[0] + offset - params.leftMargin - 8, anchorLocation[1]));

        textView.requestLayout();
    }

    /**
     * Reads the platform's status_bar_height dimension. It returns 0 if the context is null or the
     * resource is not found.
     */
    private static int statusBarHeight(Context context) {
        if (context != null) {
            Resources res = context.getResources();
            int result = 0;
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }

            return result;
        } else {
            return 0;
        }

    }

}
