/*
 * Starts the popup dialog activity by copying each dialog extra under the same key. String and
 * array extras the sender omits are passed on as null, and a missing timeout becomes 30.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnodor.balance.view.PopupDialogActivity;

/**
 * Forwards the dialog extras of the received intent to PopupDialogActivity.
 */
public class PopupDialogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent dlgIntent = new Intent(context, PopupDialogActivity.class);
        // A receiver's context is not an activity, and starting an activity from such a context
        // without FLAG_ACTIVITY_NEW_TASK throws.
        dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dlgIntent.putExtra("EXTRA_DIALOG_TYPE",
                intent.getStringExtra("EXTRA_DIALOG_TYPE"));
        dlgIntent.putExtra("EXTRA_DIALOG_TITLE",
                intent.getStringExtra("EXTRA_DIALOG_TITLE"));
        dlgIntent.putExtra("EXTRA_DIALOG_MESSAGE",
                intent.getStringExtra("EXTRA_DIALOG_MESSAGE"));
        dlgIntent.putExtra("EXTRA_DIALOG_CAPTCHA_DATA",
                intent.getByteArrayExtra("EXTRA_DIALOG_CAPTCHA_DATA"));
        // The default of 30 applies only when the incoming intent carries no timeout extra.
        dlgIntent.putExtra("EXTRA_DIALOG_TIMEOUT",
                intent.getLongExtra("EXTRA_DIALOG_TIMEOUT", 30L));
        dlgIntent.putExtra("EXTRA_CALLBACK_RECEIVER_ACTION",
                intent.getStringExtra("EXTRA_CALLBACK_RECEIVER_ACTION"));
        dlgIntent.putExtra("EXTRA_DIALOG_INPUT_TYPE",
                intent.getStringExtra("EXTRA_DIALOG_INPUT_TYPE"));
        dlgIntent.putExtra("EXTRA_VALUES_LIST",
                intent.getStringArrayExtra("EXTRA_VALUES_LIST"));
        context.startActivity(dlgIntent);
    }
}
