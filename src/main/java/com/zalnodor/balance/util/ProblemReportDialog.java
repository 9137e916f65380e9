/*
 * Shows a dialog with a free-text field asking the user to describe a problem, and passes the
 * typed text to a listener when OK is pressed.
 */
package com.zalnodor.balance.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.zalnodor.balance.R;

public final class ProblemReportDialog {

    public static void showProblemDialog(Context context, int messageResId,
                                         final ProblemDescriptionListener listener) {
        // The field is created for each call and read only in the OK handler, after the user has
        // typed.
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.describe_your_problem))
                .setView(input)
                .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The text may be empty; with a null listener the input is
                                // dropped.
                                final String userComment = input.getText().toString();
                                if (listener != null) {
                                    listener.onDescribed(userComment);
                                }
                            }
                        }
                )
                .setNegativeButton(
                        R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel only dismisses the dialog, which AlertDialog does on any
                            // button press, so the listener is not called.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }
                )
                .show();
    }

    /**
     * Callback that receives the user's description once OK is pressed.
     */
    public interface ProblemDescriptionListener {
        void onDescribed(String userComment);
    }

}
