/*
 * Lets the user move one account into another group or start creating a new group. onCreate reads
 * the title, account id and current group id from the arguments. onCreateDialog then loads the
 * groups, drops the current one, gives each remaining group its display name and appends an entry
 * with id -1 for creating a group. A tap uses its position to look up an entry in that same list,
 * passes it to each AccountsListFragment showing the current group, and then closes the dialog.
 */
package com.zalnodor.balance.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.GroupDao;
import com.zalnodor.balance.core.model.Category;
import com.zalnodor.balance.util.CategoryNames;
import com.zalnodor.balance.view.AccountsListFragment;

import java.util.List;

public class AccountGroupDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    public static final String TAG = "k";

    private String title;

    /**
     * Both ids fall back to 0 if their argument key is missing.
     */
    private int account;
    private int currentGroup;

    /**
     * Filled by onCreateDialog and indexed by position in onClick, so its order must stay the same
     * as the items array built from it.
     */
    private List<Category> groups;

    public static AccountGroupDialog newInstance(Fragment targetFragment,
                                                 String title, int account, int currentGroup) {
        AccountGroupDialog dialog = new AccountGroupDialog();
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
        // Targets are found by their shown group id at click time, not through a stored fragment
        // reference.
        final FragmentManager fm = getFragmentManager();
        final List<Fragment> fragments = fm.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AccountsListFragment) {
                final AccountsListFragment fragment = (AccountsListFragment) f;
                if (fragment.getGroupId() == currentGroup) {
                    // The entry with id -1 is the appended create entry, so that tap opens group
                    // creation instead of a move.
                    final int groupId = groups.get(which).getId();
                    if (groupId == -1) {
                        fragment.showCreateGroupDialog(account);
                    } else {
                        fragment.moveAccountToGroup(account, groupId);
                    }
                }
            }
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        groups = GroupDao.listGroups(getActivity());
        // the current group is removed, the others get display names
        for (int i = 0; i < groups.size(); ) {
            final Category group = groups.get(i);
            if (group.getId() == currentGroup) {
                // The index only advances when nothing was removed, because a removal shifts later
                // items down. With ids [0,3,5] and current group 3, i=1 removes 3, leaving [0,5]
                // with i still 1, so 5 is checked next.
                groups.remove(i);
            } else {
                // An empty name becomes the accounts page title, and a name starting with "#" is
                // resolved through CategoryNames. Any other name is kept. This changes the loaded
                // Category objects in place.
                group.setName(TextUtils.isEmpty(group.getName()) ? getString(R.string.accounts_page_title) :
                        group.getName().startsWith("#") ?
                                CategoryNames.getCategoryName(getActivity(), group.getName()) : group.getName());
                i++;
            }
        }
        // Added after the filtering, so the create entry is always last and its position is
        // groups.size()-1.
        groups.add(new Category(-1, getString(R.string.create_new_group) + "…"));
        final CharSequence[] items = new CharSequence[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            items[i] = new SpannableString(groups.get(i).getName());
        }
        // Passing -1 preselects no item, and the dialog has no buttons, so it only closes through
        // dismiss in onClick or by cancelling.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(items, -1, this)
                .create();
    }

}
