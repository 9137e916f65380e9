/*
 * Shows one dialog described by the launch extras and reports the outcome as a broadcast to the
 * action those extras name. onCreate reads the extras, onResume starts a timeout and shows a list,
 * input or message dialog, and the dialog callbacks each send a result and finish. Each answer
 * goes through sendResult, which cancels the timer so no further timeout runs. The static
 * sDialogShowing flag keeps a later resume from showing a second dialog while one is up.
 */
package com.zalnodor.balance.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;

import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.dialog.CaptchaInputDialog;
import com.zalnodor.balance.dialog.DialogButtonListener;
import com.zalnodor.balance.dialog.DialogCallback;
import com.zalnodor.balance.dialog.DialogHelper;
import com.zalnodor.balance.dialog.MessageDialog;
import com.zalnodor.balance.dialog.ResultCallback;
import com.zalnodor.balance.dialog.SingleChoiceDialog;

import java.util.Timer;
import java.util.TimerTask;

public class PopupDialogActivity extends FragmentActivity
        implements DialogCallback, DialogButtonListener, ResultCallback {

    /**
     * Static, so it is shared by every instance and outlives a recreated activity; it is set when
     * a dialog is shown and cleared on each result or timeout.
     */
    private static Boolean sDialogShowing = Boolean.FALSE;

    private long timeoutSeconds;
    private String dialogTitle;
    private String[] listValues;
    private String dialogType = "LIST";
    private String dialogMessage;
    private int inputType;
    private byte[] captchaData;
    private String callbackAction;
    Timer timer = new Timer();
    TimerTask timeoutTask;

    public PopupDialogActivity() {
        timeoutSeconds = 30L;
        inputType = InputType.TYPE_CLASS_TEXT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // LIST is passed as the fallback candidate for a missing type extra.
        dialogType = AppUtils.firstNonNull(new String[]{bundle.getString("EXTRA_DIALOG_TYPE"), "LIST"});
        dialogTitle = bundle.getString("EXTRA_DIALOG_TITLE");
        timeoutSeconds = bundle.getLong("EXTRA_DIALOG_TIMEOUT", 30L);
        callbackAction = bundle.getString("EXTRA_CALLBACK_RECEIVER_ACTION");

        // Only "digits" and "phone" change the input type; any other value keeps TYPE_CLASS_TEXT.
        if (bundle.containsKey("EXTRA_DIALOG_INPUT_TYPE")) {
            String inputCode = bundle.getString("EXTRA_DIALOG_INPUT_TYPE");
            if ("digits".equals(inputCode)) {
                this.inputType = InputType.TYPE_CLASS_NUMBER;
            } else if ("phone".equals(inputCode)) {
                this.inputType = InputType.TYPE_CLASS_PHONE;
            }
        }
        this.captchaData = bundle.getByteArray("EXTRA_DIALOG_CAPTCHA_DATA");
        // Only the extras the chosen type needs are read: the list values for LIST, the message
        // for EDIT and ALERT.
        if ("LIST".equals(dialogType)) {
            listValues = bundle.getStringArray("EXTRA_VALUES_LIST");
        } else if ("EDIT".equals(dialogType) || "ALERT".equals(dialogType)) {
            this.dialogMessage = bundle.getString("EXTRA_DIALOG_MESSAGE");
        }
    }

    /**
     * Останавливает таймер и рассылает результат диалога по действию обратного вызова
     */
    private void sendResult(String result) {
        // Cancelling first stops a pending timeout from sending a second "dialog.cancel" after
        // this answer.
        timer.cancel();
        Intent answerIntent = new Intent(callbackAction);
        answerIntent.putExtra("EXTRA_DIALOG_RESULT", result);
        this.sendBroadcast(answerIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while a dialog is up, so a resume does not stack a second dialog or timer.
        if (!sDialogShowing) {
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; clearing the flag lets a later resume show a
                    // dialog again.
                    DialogHelper.dismissCurrent(PopupDialogActivity.this);
                    sDialogShowing = Boolean.FALSE;
                    sendResult("dialog.cancel");
                    finish();
                }
            };
            // The first run comes after timeoutSeconds * 1000 ms, e.g. the default 30 gives 30000
            // ms; that run sends "dialog.cancel" through sendResult, which cancels the timer
            // before the period could repeat it.
            timer.schedule(timeoutTask, timeoutSeconds * 1000, timeoutSeconds * 1000);
            switch (dialogType) {
                case "LIST":
                    sDialogShowing = Boolean.TRUE;
                    SingleChoiceDialog dialog = SingleChoiceDialog.newInstance(null, dialogTitle, listValues);
                    DialogHelper.show(getSupportFragmentManager(), dialog, "LIST");
                    break;
                case "EDIT":
                    sDialogShowing = Boolean.TRUE;
                    DialogFragment capchaDialog = CaptchaInputDialog.newInstance(null, dialogTitle,
                            dialogMessage, inputType, captchaData);
                    DialogHelper.show(getSupportFragmentManager(), capchaDialog, "EDIT");
                    break;
                case "ALERT":
                    sDialogShowing = Boolean.TRUE;
                    DialogFragment messageDialog = MessageDialog.newInstance(null, dialogTitle, dialogMessage);
                    DialogHelper.show(getSupportFragmentManager(), messageDialog, "ALERT");
                    break;
                default:
                    // An unknown type closes the activity without a result broadcast, and
                    // cancels the timer already scheduled above.
                    timer.cancel();
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onDialogButton(DialogInterface dialog, int button) {
        // The dialog kind is recognised by the fragment tag it was shown under in onResume.
        if (getSupportFragmentManager().findFragmentByTag("LIST") != null) {
            // Non-negative values are list positions, so listValues[button] is the chosen entry;
            // BUTTON_NEGATIVE cancels, and other negative buttons are ignored here.
            if (button >= 0) {
                sDialogShowing=Boolean.FALSE;
                sendResult(listValues[button]);
                finish();
            } else if (button == DialogInterface.BUTTON_NEGATIVE) {
                sDialogShowing=Boolean.FALSE;
                sendResult("dialog.cancel");
                finish();
            }
        } else if (getSupportFragmentManager().findFragmentByTag("EDIT") != null) {
            sDialogShowing=Boolean.FALSE;
            sendResult("dialog.cancel");
            finish();
        } else if (getSupportFragmentManager().findFragmentByTag("ALERT") != null) {
            sDialogShowing=Boolean.FALSE;
            sendResult("dialog.cancel");
            finish();
        }
    }

    @Override
    public void onResult(String text) {
        // The text is broadcast unchanged as the result.
        sDialogShowing=Boolean.FALSE;
        sendResult(text);
        finish();
    }

    @Override
    public void onDialog(DialogInterface dialogInterface) {
        // Any call here reports "dialog.cancel" and closes the activity, the same as the negative
        // button.
        sDialogShowing=Boolean.FALSE;
        sendResult("dialog.cancel");
        finish();
    }

}
