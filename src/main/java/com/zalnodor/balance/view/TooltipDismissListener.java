/*
 * Closes the tooltip dialog when its content is tapped. The dialog's dismiss listener then clears
 * the anchor's selected state.
 */
package com.zalnodor.balance.view;

import android.app.Dialog;
import android.view.View;

final class TooltipDismissListener implements View.OnClickListener {

    private final Dialog dialog;
    private final TooltipPopup popup;

    TooltipDismissListener(TooltipPopup popup, Dialog dialog) {
        this.popup = popup;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
