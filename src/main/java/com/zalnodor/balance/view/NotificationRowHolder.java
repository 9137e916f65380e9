/*
 * Holds the checkbox, label, icon, info and balance views of one notification row, each found once
 * by id in the constructor. The balance view has no getter and is read as a package-visible field.
 */
package com.zalnodor.balance.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.balance.R;

public final class NotificationRowHolder {

    private final CheckBox checkBox;
    private final TextView label;
    private final ImageView icon;
    private final TextView info;
    TextView balanceView;

    /**
     * The view passed in must be the row root. Any id that is not found leaves its field null.
     */
    NotificationRowHolder(View view) {
        checkBox = (CheckBox)view.findViewById(R.id.notification_active);
        label = (TextView)view.findViewById(R.id.notification_label);
        icon = (ImageView)view.findViewById(R.id.notification_icon);
        info = (TextView)view.findViewById(R.id.notification_info);
        balanceView = (TextView)view.findViewById(R.id.notification_balance);
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getLabel() {
        return label;
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getInfo() {
        return info;
    }
}
