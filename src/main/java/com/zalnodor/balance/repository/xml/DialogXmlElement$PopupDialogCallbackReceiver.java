package com.zalnodor.balance.repository.xml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DialogXmlElement$PopupDialogCallbackReceiver extends BroadcastReceiver {
    final DialogXmlElement dialogXmlElement;

    public DialogXmlElement$PopupDialogCallbackReceiver(DialogXmlElement dialogxmlelement) {
        super();
        dialogXmlElement = dialogxmlelement;
    }

    public void onReceive(Context context, Intent intent) {
        String s = intent.getStringExtra("EXTRA_DIALOG_RESULT");
        if ("LIST".equalsIgnoreCase(dialogXmlElement.dialogType)) {
            if ("dialog.cancel".equals(s) || "dialog.timeout".equals(s)) {
                dialogXmlElement.result = s;
            } else {
                dialogXmlElement.result = (String) dialogXmlElement.params.get(s);
            }
        } else if ("EDIT".equalsIgnoreCase(dialogXmlElement.dialogType)) {
            dialogXmlElement.result = s;
        }
        dialogXmlElement.getRepository().getContext().unregisterReceiver(dialogXmlElement.popupReceiver);
        dialogXmlElement.waiting = false;
    }
}
