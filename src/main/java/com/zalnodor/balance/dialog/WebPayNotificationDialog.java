/*
 * Shows a fixed notification layout whose single wired button dismisses the dialog. It takes no
 * arguments and keeps no state.
 */
package com.zalnodor.balance.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalnodor.balance.R;

public final class WebPayNotificationDialog extends LayoutDialogFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_pay_notification;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.web_pay_notification_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
