/*
 * Callback that receives only the dialog, without any button code.
 */
package com.zalnodor.balance.dialog;

import android.content.DialogInterface;

public interface DialogCallback {
    void onDialog(DialogInterface dialogInterface);
}
