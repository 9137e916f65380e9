/*
 * Shows a message as a bubble near an anchor view, inside a full-screen, transparent, undimmed
 * dialog. The anchor's window position is captured at show time, and a TooltipPositioner places
 * the text on the dialog's first layout. Tapping the content dismisses it. The anchor is marked
 * selected while the tooltip is up and unselected on dismiss.
 */
package com.zalnodor.balance.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalnodor.balance.R;
import com.zalnodor.balance.view.bubble.BubbleDrawable;

/**
 * небольшое диалоговое окно, призванное выделить какой-то элемент на экране для пользователя
 */
public final class TooltipPopup {

    private final String message;

    TooltipPopup(String message) {
        this.message = message;
    }

    public void show(Context host, final View anchor) {
        // An empty or null message shows nothing and leaves the anchor unselected.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View container = dialog.getWindow().getDecorView();

        LayoutInflater inflater = LayoutInflater.from(host);
        // The decor view is passed as parent only so the root's layout attributes are resolved.
        // The false argument keeps the view unattached until setContentView.
        View view = inflater.inflate(R.layout.view_tooltip, (ViewGroup)container, false);

        view.setOnClickListener(new TooltipDismissListener(this, dialog));

        TextView textView = (TextView)view.findViewById(R.id.tooltip_text);
        textView.setText(message);

        BubbleDrawable bubble = new BubbleDrawable(host);

        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackground(bubble);
        } else {
            textView.setBackgroundDrawable(bubble);
        }

        int[] positionOnScreen = new int[2];
        anchor.getLocationInWindow(positionOnScreen);

        ViewTreeObserver vto = textView.getViewTreeObserver();
        // The positioner is registered before the content is set and shown, so it catches the
        // first layout.
        vto.addOnGlobalLayoutListener(new TooltipPositioner(this, textView, positionOnScreen, host, anchor, container, bubble));
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.f);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                anchor.setSelected(false);
            }
        });

        anchor.setSelected(true);

        dialog.show();
    }

}
