/*
 * Presents a list of strings with a Cancel button and forwards every tap and every cancel to the
 * hosting activity, through DialogButtonListener and DialogCallback. The title and items travel in
 * the arguments and are read in onCreate before onCreateDialog builds the list.
 */
package com.zalnodor.balance.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class SingleChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "m";

    private String title;
    private String[] items;

    public static SingleChoiceDialog newInstance(Fragment targetFragment, String title, String[] items) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        Bundle args = new Bundle();
        args.putString("arg_key_title", title);
        args.putStringArray("arg_key_items", items);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        title = args.getString("arg_key_title");
        items = args.getStringArray("arg_key_items");

    }

    /**
     * Here which is the item position for a list tap, or BUTTON_NEGATIVE for Cancel, so the
     * listener must tell them apart. Tapping an item does not close the dialog by itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((DialogButtonListener) getActivity()).onDialogButton(dialog, which);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((DialogCallback) getActivity()).onDialog(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Index 0 preselects the first item.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(items, 0, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

}
