/*
 * Offers ordering actions for one account within its group and applies the chosen one to the list
 * showing that group. The title, account id and current group id arrive as arguments. A tap's
 * position is mapped to a MoveAction, sent to each AccountsListFragment whose group id equals the
 * current group, and then the dialog is dismissed.
 */
package com.zalnodor.balance.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalnodor.balance.R;
import com.zalnodor.balance.util.AccountOrdering.MoveAction;
import com.zalnodor.balance.view.AccountsListFragment;

import java.util.List;

public class SortingDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    public static final String TAG = "n";

    private String title;

    private int account;
    /**
     * Used only to pick which AccountsListFragment receives the action.
     */
    private int currentGroup;

    public static SortingDialog newInstance(Fragment targetFragment,
                                            String title, int account, int currentGroup) {
        SortingDialog dialog = new SortingDialog();
        Bundle args = new Bundle();
        args.putString("arg_key_title", title);
        args.putInt("arg_key_account", account);
        args.putInt("arg_key_current_group", currentGroup);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        title = args.getString("arg_key_title");
        account = args.getInt("arg_key_account", 0);
        currentGroup = args.getInt("arg_key_current_group", 0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final FragmentManager fm = getFragmentManager();
        final List<Fragment> fragments = fm.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AccountsListFragment) {
                final AccountsListFragment fragment = (AccountsListFragment) f;
                // Each matching fragment gets the action. If none match, nothing moves, but the
                // dialog still closes.
                if (fragment.getGroupId() == currentGroup) {
                    switch (which) {
                        case 0:
                            fragment.applyMoveAction(account, MoveAction.MOVE_TO_TOP);
                            break;
                        case 1:
                            fragment.applyMoveAction(account, MoveAction.MOVE_UP);
                            break;
                        case 2:
                            fragment.applyMoveAction(account, MoveAction.MOVE_DOWN);
                            break;
                        case 3:
                            fragment.applyMoveAction(account, MoveAction.MOVE_TO_BOTTOM);
                            break;
                        case 4:
                            fragment.applyMoveAction(account, MoveAction.SORT);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // nothing to do here
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }

                }
            }
        }
        // Needed because tapping a single-choice item does not close an AlertDialog by itself.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing -1 leaves all items unchecked, so any of them, including the first, counts as a
        // fresh choice.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(R.array.sorting_values, -1, this)
                .create();
    }

}
