/*
 * Lets the user choose which of an account's balances fill its display slots, then stores that
 * choice. newInstance packs the title and account id into the arguments and sets the target
 * fragment, and onCreate loads the account from that id. onCreateDialog builds one table row per
 * slot, each with a spinner over the main account's balances, and preselects what the account
 * already holds. On OK, onClick reads the spinners back in row order and pads the result to 11
 * entries. It then saves the entries, can delete status-2 balances, refreshes the account's
 * widgets and tells the target list to reload.
 */
package com.zalnodor.balance.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.view.AccountArrayAdapter;
import com.zalnodor.balance.view.AccountsListFragment;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.List;

public class BalanceConfigDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "d";

    private static final String ARG_KEY_TITLE = "arg_key_title";
    private static final String ARG_KEY_ACCOUNT = "arg_key_account";
    private String title;
    /**
     * Filled in onCreate and read by both onCreateDialog and onClick; an account id argument of -1
     * leaves it null.
     */
    private Account account;

    /**
     * The target fragment gets reloadAccounts after a save, so it must be an AccountsListFragment.
     */
    public static BalanceConfigDialog newInstance(Fragment targetFragment, String title,
            int accountId) {
        BalanceConfigDialog newFragment = new BalanceConfigDialog();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_TITLE, title);
        args.putInt(ARG_KEY_ACCOUNT, accountId);
        newFragment.setTargetFragment(targetFragment, 0);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        title = args.getString(ARG_KEY_TITLE);
        int accountId = args.getInt(ARG_KEY_ACCOUNT, 0);
        if (accountId != -1) {
            account = AccountDao.loadAccount(getActivity(), accountId);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel only falls through to dismiss; any button code other than cancel or OK throws.
        switch (i) {
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case DialogInterface.BUTTON_POSITIVE:
                AlertDialog dialog = (AlertDialog) dialogInterface;
                TableLayout table = dialog.findViewById(R.id.balance_config_table);
                CheckBox clean = dialog.findViewById(R.id.balance_config_remove_old);

                List<Integer> ids = new ArrayList<>();
                // Row 0 always adds an entry; later rows add one only when their spinner is past
                // the "don't use" placeholder at position 0. Skipped rows leave no gap: rows
                // choosing A, "don't use", C give [A, C] before padding.
                for (int index = 0; index < table.getChildCount(); index++) {
                    View view = table.getChildAt(index);
                    if (view == null || !(view instanceof TableRow)) {
                        continue;
                    }
                    TableRow row = (TableRow) view;
                    Spinner spinner = row.findViewById(R.id.balance_config_row_spinner);
                    int selected = spinner.getSelectedItemPosition();
                    if (index == 0 || (index > 0 && selected > 0)) {
                        // The choice is read from the spinner's own list, which holds the main
                        // account's balances (after "don't use" on extra rows).
                        Amount amount = (Amount) spinner.getSelectedItem();
                        // Status-2 balances are saved as empty slots when the remove-old box is
                        // checked.
                        if (amount.getStatus() == 2 && clean.isChecked()) {
                            ids.add(null);
                        } else {
                            ids.add(amount.getId());
                        }
                    }
                }
                // Fills the list to 11 entries with nulls, so three chosen balances are followed
                // by eight empty slots.
                while (ids.size() < 11) {
                    ids.add(null);
                }

                Context ctx = getActivity();
                AccountDao.saveBalances(ctx, account.getId(), ids);
                // With the box checked, every balance of this account with status 2 is deleted
                // through the content resolver, matching the slots nulled above.
                if (clean.isChecked()) {
                    int accountId = account.getId();
                    new ContentValues().put("balance_status", Integer.valueOf(2));
                    ctx.getContentResolver().delete(BalanceContract.Balances.BALANCES_URI,
                            "balance_account_id= ? AND balance_status= ?",
                            new String[]{String.valueOf(accountId), "2"});
                }
                // Widgets and the target list are refreshed only after the save; the cast fails
                // unless the target fragment is an AccountsListFragment.
                WidgetUpdater.updateAccountWidgets(ctx, account.getId());
                ((AccountsListFragment) getTargetFragment()).reloadAccounts();
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Reached after cancel and after OK, including a save; unknown buttons have already
        // thrown.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent; the AlertDialog built at the end hosts it.
        View root = View.inflate(getActivity(), R.layout.balance_config_dialog_layout, null);

        Account mainAccount = account;
        // An account with a positive parent id and no sub account id takes its balance list from the account
        // whose id is that parent id. The remove-old box then stays hidden.
        if (mainAccount.getParentId() > 0 && TextUtils.isEmpty(mainAccount.getSubAccountId())) {
            mainAccount = AccountDao.loadAccount(getActivity(), account.getParentId());
        } else {

            // For an account with its own list, the remove-old box appears as soon as one balance
            // has status 2; otherwise it keeps the layout's visibility.
            for (Amount amount : account.getItems()) {
                if (amount.getStatus() == 2) {
                    root.findViewById(R.id.balance_config_remove_old).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // One row per balance of the main account, at most 11: 14 balances give 11 rows, 3 give 3.
        int balancesCount = Math.min(mainAccount.getItems().size(), 11);

        // Если ни один из флагов настроек не установлен, показываем не более 5 балансов
        if (!AppSettings.getInstance().isSupported()
                && !AppSettings.getInstance().isFirstFlag()
                && !AppSettings.getInstance().isSecondFlag()) {
            balancesCount = Math.min(balancesCount, 5);
        }

        final TableLayout table = root.findViewById(R.id.balance_config_table);
        // These arrays only serve this loop; the second pass finds the rows again through the
        // table's children.
        final TableRow[] rows = new TableRow[balancesCount];
        final Spinner[] spinners = new Spinner[balancesCount];
        final AccountArrayAdapter[] adapters = new AccountArrayAdapter[balancesCount];
        for (int index = 0; index < rows.length; index++) {
            rows[index] = (TableRow) View.inflate(getActivity(), R.layout.balance_config_row_layout,
                    null);
            spinners[index] = rows[index].findViewById(R.id.balance_config_row_spinner);
            // The first row is labelled as the basic balance, every other row as an additional
            // one.
            if (index == 0) {
                ((TextView) rows[index].findViewById(R.id.balance_config_row_label))
                        .setText(getString(R.string.config_balance_basic_label));
            } else {
                ((TextView) rows[index].findViewById(R.id.balance_config_row_label))
                        .setText(getString(R.string.config_balance_additional_label));
            }
            // Each row has its own adapter, left empty here and filled in the next pass.
            adapters[index] = new AccountArrayAdapter(getActivity(),
                    android.R.layout.simple_spinner_item);
            adapters[index].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinners[index].setAdapter(adapters[index]);
            table.addView(rows[index]);
        }
        table.requestLayout();

        // Adapters are filled once, only while empty. Every row after the first gets the "don't
        // use" placeholder at position 0, which moves each balance down one position; onClick
        // relies on this when it ignores position 0 on those rows.
        for (int index = 0; index < table.getChildCount(); index++) {
            View view = table.getChildAt(index);
            if (view == null || !(view instanceof TableRow)) {
                continue;
            }

            Spinner spinner = ((TableRow) view).findViewById(R.id.balance_config_row_spinner);
            AccountArrayAdapter adapter = (AccountArrayAdapter) spinner.getAdapter();
            if (adapter.getCount() == 0) {
                if (index > 0) {
                    adapter.add(new Amount(getString(R.string.config_balance_dont_use)));
                }

                for (Amount amount : mainAccount.getItems()) {
                    adapter.add(amount);
                }
            }

            // The slot's stored balance is matched by equals against the main account's list. If
            // it is the third balance (key 2), row 0 selects position 2 and other rows select
            // position 3. With no match, row 0 shows the first balance and other rows show "don't
            // use".
            Amount balance = account.getItem(index);
            int selected = 0;
            List<Amount> list = mainAccount.getItems();
            for (int key = 0; key < list.size(); key++) {
                Amount amount = list.get(key);
                if (amount != null && amount.equals(balance)) {
                    selected = index == 0 ? key : key + 1;
                    break;
                }
            }
            spinner.setSelection(selected);
        }

        // Both buttons report to onClick, which does the saving.
        return new AlertDialog.Builder(getActivity())
                .setView(root)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }
}
