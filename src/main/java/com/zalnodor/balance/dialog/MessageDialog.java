/*
 * Shows an alert with a title, a message and one OK button, and hands the press to the hosting
 * activity. newInstance stores both strings as arguments, onCreate reads them back and
 * onCreateDialog builds the alert. onClick casts the activity to DialogButtonListener, so an
 * activity showing this dialog must implement that interface.
 */
package com.zalnodor.balance.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public final class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_KEY_TITLE = "arg_key_title";
    private static final String ARG_KEY_MESSAGE = "arg_key_message";

    private String title;
    private String message;

    public static MessageDialog newInstance(Fragment targetFragment, String title,
            String message) {
        final MessageDialog newFragment = new MessageDialog();
        final Bundle args = new Bundle();
        args.putString(ARG_KEY_TITLE, title);
        args.putString(ARG_KEY_MESSAGE, message);
        // Kept in the arguments so the title and message survive the fragment being recreated.
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        title = args.getString(ARG_KEY_TITLE);
        message = args.getString(ARG_KEY_MESSAGE);
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setPositiveButton(android.R.string.ok, MessageDialog.this)
                .create();
    }

    /**
     * Passes the dialog and button code on unchanged; the alert closes itself after a button
     * press.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ((DialogButtonListener)getActivity()).onDialogButton(dialogInterface, i);
    }
}
