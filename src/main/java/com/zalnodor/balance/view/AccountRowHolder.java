/*
 * Caches the views of one account row so the binder can reach them without repeated lookups. The
 * constructor finds each child once by id, and the getters hand them out. Views absent from the
 * inflated layout stay null, which is why the binder checks the web pay and send-message buttons
 * before using them. Balance slots 0 through 10 are kept in separate fields and reached by index.
 */
package com.zalnodor.balance.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.balance.R;

public final class AccountRowHolder {

    private final TextView labelView;
    private final ImageView iconView;
    private final ImageView statusView;
    private final TextView info1View;
    private final TextView errorView;

    /**
     * Slot 0 holds the main balance, and slots 1 to 10 hold the secondary balances the binder
     * fills.
     */
    private final TextView balance0View;

    private final TextView balance1View;
    private final TextView balance2View;
    private final TextView balance3View;

    private final TextView balance4View;
    private final TextView balance5View;

    private final TextView balance6View;
    private final TextView balance7View;

    private final TextView balance8View;
    private final TextView balance9View;
    private final TextView balance10View;


    private final TextView timeView;

    private final View webPayButton;
    private final View sendMessageButton;

    /**
     * Package-private, so rows are built inside this package. The view passed in must be the row's
     * root, since every lookup searches beneath it.
     */
    AccountRowHolder(View view) {
        labelView = (TextView)view.findViewById(R.id.row_label);
        iconView = (ImageView)view.findViewById(R.id.row_icon);
        statusView = (ImageView)view.findViewById(R.id.row_status);
        info1View = (TextView)view.findViewById(R.id.row_info1);
        errorView = (TextView)view.findViewById(R.id.row_info_error);

        balance0View = (TextView)view.findViewById(R.id.row_balance0);
        balance1View = (TextView)view.findViewById(R.id.row_balance1);
        balance2View = (TextView)view.findViewById(R.id.row_balance2);
        balance3View = (TextView)view.findViewById(R.id.row_balance3);
        balance4View = (TextView)view.findViewById(R.id.row_balance4);
        balance5View = (TextView)view.findViewById(R.id.row_balance5);
        balance6View = (TextView)view.findViewById(R.id.row_balance6);
        balance7View = (TextView)view.findViewById(R.id.row_balance7);
        balance8View = (TextView)view.findViewById(R.id.row_balance8);
        balance9View = (TextView)view.findViewById(R.id.row_balance9);
        balance10View = (TextView)view.findViewById(R.id.row_balance10);

        timeView = (TextView) view.findViewById(R.id.time_update);
        webPayButton = view.findViewById(R.id.web_pay_btn);
        sendMessageButton = view.findViewById(R.id.icon_send_message);
    }

    public TextView getLabel() {
        return labelView;
    }

    public ImageView getIcon() {
        return iconView;
    }

    /**
     * Returns the ImageView that the binder either fills with a status drawable or hides,
     * according to the account status code.
     */
    public ImageView getStatus() {
        return statusView;
    }

    public TextView getInfo1() {
        return info1View;
    }

    public TextView getErrorInfo() {
        return errorView;
    }

    /**
     * Maps a slot index to its field, so 3 returns balance3View. Any index outside 0 to 10 returns
     * null, so callers must stay within that range.
     */
    public TextView getBalanceView(int index) {
        switch (index) {
            case 0: return balance0View;
            case 1: return balance1View;
            case 2: return balance2View;
            case 3: return balance3View;
            case 4: return balance4View;
            case 5: return balance5View;
            case 6: return balance6View;
            case 7: return balance7View;
            case 8: return balance8View;
            case 9: return balance9View;
            case 10: return balance10View;
            default: return null;
        }
    }

    public TextView getTimeView() {
        return timeView;
    }

    public View getWebPayButton() {
        return webPayButton;
    }

    public View getSendMessageButton() {
        return sendMessageButton;
    }
}
