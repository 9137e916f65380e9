/*
 * Turns a ListPreference into a 24-item multi-choice dialog over the hours 0 to 23. Before the
 * dialog is built and before the summary is drawn, readChecked parses the stored string into the
 * shared checked array. The dialog's clicks edit that array in place. onDialogClosed writes the
 * array back as the "#"-terminated string, only when the user confirms and the change listener
 * agrees.
 */
package com.zalnodor.balance.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Picks any of the 24 hours of the day. The value is stored as "#"-terminated hours, e.g. "0#2#",
 * the form AccountPrefs reads and writes.
 */
public class MultiSelectListPreference extends ListPreference {

    /**
     * Index i stands for hour i. While the dialog is open this array is the live, unsaved
     * selection.
     */
    private final boolean[] checked = new boolean[24];

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Labels run from "0:00" to "23:00". The stored value is built from the checked array, not
        // from these entry values.
        final CharSequence[] entries = new CharSequence[24];
        final CharSequence[] values = new CharSequence[24];
        for (int i = 0; i < 24; i++) {
            entries[i] = i + ":00";
            values[i] = String.valueOf(i);
        }
        setEntries(entries);
        setEntryValues(values);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Reloads from the stored value, so ticks left in a cancelled dialog do not come back.
        readChecked();
        builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final StringBuilder sb = new StringBuilder();
            // Hours 0 and 2 checked give "0#2#". No hour checked gives the empty string.
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    sb.append(i).append('#');
                }
            }
            final String value = sb.toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
        // Runs on cancel too, and rereads the stored value, so the summary always shows what was
        // saved.
        refreshSummary();
    }

    /**
     * Shows the chosen hours, or nothing when none is chosen.
     */
    public void refreshSummary() {
        readChecked();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(getEntries()[i]);
            }
        }
        setSummary(sb.toString());
    }

    private void readChecked() {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        final String value = getValue();
        if (!TextUtils.isEmpty(value)) {
            // "0#2#" splits into "0" and "2". split drops the trailing empty piece, and the check
            // below skips a leading one, such as the one from "#0".
            for (String s : value.split("#")) {
                if (!TextUtils.isEmpty(s)) {
                    // Each piece must be an hour from 0 to 23. Anything else throws, either from
                    // parseInt or from the array index.
                    checked[Integer.parseInt(s)] = true;
                }
            }
        }
    }
}
