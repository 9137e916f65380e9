/*
 * Receives a dialog and its pressed button; MessageDialog forwards clicks here.
 */
package com.zalnodor.balance.dialog;

import android.content.DialogInterface;

public interface DialogButtonListener {
    void onDialogButton(DialogInterface dialogInterface, int which);
}
