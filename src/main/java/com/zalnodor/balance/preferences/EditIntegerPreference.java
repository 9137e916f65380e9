package com.zalnodor.balance.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A text preference for whole numbers. The value is stored as a String, as every reader parses
 * it with Integer.parseInt.
 */
public class EditIntegerPreference extends EditTextPreference {

    public EditIntegerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Signed whole numbers: the keyboard allows a minus sign but no decimal point.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
