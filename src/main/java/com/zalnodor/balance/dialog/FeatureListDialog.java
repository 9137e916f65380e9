/*
 * Shows the feature list as a title-less dialog with a close view, and after its first layout caps
 * the scrolling part so the dialog fits the screen. onViewCreated wires the close view to dismiss
 * and registers a one-shot global layout listener. That listener measures the screen, the status
 * bar and the laid-out dialog, then sets the scroll view's height and requests a new layout.
 */
package com.zalnodor.balance.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.zalnodor.balance.R;

public final class FeatureListDialog extends LayoutDialogFragment {
    @Override
    public final void onViewCreated(final View root, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        View closeView = root.findViewById(R.id.additional_sn_feature_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FeatureListDialog.this.dismiss();
            }
        });

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Removed first, because the height change below causes another layout pass that
                // would otherwise run this again.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                View view = root.findViewById(R.id.feature_scroll);
                View content = root.findViewById(R.id.feature_list);
                Context context = FeatureListDialog.this.getActivity();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;
                int statusBarHeight = 0;
                if (context != null) {
                    Resources res = context.getResources();
                    // The status bar height is read from the platform dimen resource; if it cannot
                    // be found it stays 0 and the full screen height is available.
                    int id = res.getIdentifier("status_bar_height", "dimen", "android");
                    if (id > 0) {
                        statusBarHeight = res.getDimensionPixelSize(id);
                    }
                }

                int contentHeight = content.getMeasuredHeight();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Space left for the scroll area is the screen height minus the status bar and the
                // rest of the measured dialog root. The scroll view is capped at this space, or sized
                // to its content if the content is smaller.
                int maxHeight = screenHeight - statusBarHeight - (root.getMeasuredHeight() - view.getMeasuredHeight());
                // For example, screen 1920, status bar 60, root 1500 of which the scroll view is
                // 1200: the cap is 1920 - 60 - 300 = 1560, so content of 2000 gets 1560 and
                // content of 900 gets 900.
                if (maxHeight < contentHeight) {
                    params.height = maxHeight;
                } else {
                    params.height = contentHeight;
                }
                view.requestLayout();
            }
        });
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_additional_sn_feature;
    }
}
