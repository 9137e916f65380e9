/*
 * Adds no behavior to CheckBoxPreference, and its two-argument constructor lets preference XML
 * inflate it.
 */
package com.zalnodor.balance.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class BackupUseDropboxDialogPreference extends CheckBoxPreference {

    public BackupUseDropboxDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
