/*
 * Creates or edits a notification rule on one balance: the user picks an account, one of its
 * balances, a change type with an optional value, and for action 2 a colour and an else colour.
 * onCreate loads the stored rule when the id is not -1 and takes its action; otherwise it takes
 * the action argument. onCreateDialog fills the spinners, preselects a stored rule's choices and
 * lets the account spinner reload the balance spinner through loadBalances. On OK, onClick builds
 * a rule through RuleFactory from the chosen change code, saves it and asks the target
 * NotificationsFragment to reload.
 */
package com.zalnodor.balance.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.content.account.NotificationDao;
import com.zalnodor.balance.core.rule.RuleFactory;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.model.Rule;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.view.AccountArrayAdapter;
import com.zalnodor.balance.view.NotificationsFragment;

import java.util.List;

public class NotificationAddDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "a";

    private static final String ARG_KEY_TITLE = "arg_key_title";
    private static final String ARG_KEY_NOTIFICATION = "arg_key_notification";
    private static final String ARG_KEY_ACTION = "arg_key_action";
    private int titleResId;
    /**
     * -1 for a new rule; reset to 0 when the stored rule cannot be found, and only a positive id
     * prefills the form.
     */
    private int notificationId;
    /**
     * Taken from the stored rule or from the argument; 2 shows the two colour rows.
     */
    private int action;
    private Rule notification;
    /**
     * Loaded in onCreateDialog; its order matches the account spinner, so a spinner position
     * indexes this list.
     */
    private List<Account> accounts;

    private Spinner accountSpinner;
    private Spinner balanceSpinner;
    private Spinner changeSpinner;
    private Spinner colorSpinner;
    private Spinner elseColorSpinner;
    private EditText valueInput;

    private AccountArrayAdapter balanceAdapter;
    /**
     * Account spinner position whose balances are loaded; the listener compares against it so only
     * a real change reloads.
     */
    private int selectedAccountIndex;

    /**
     * The target fragment gets reloadNotifications after a save, so it must be a
     * NotificationsFragment.
     */
    public static NotificationAddDialog newInstance(Fragment targetFragment,
            int titleResId, int notificationId, int action) {
        NotificationAddDialog newFragment = new NotificationAddDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_TITLE, titleResId);
        args.putInt(ARG_KEY_NOTIFICATION, notificationId);
        args.putInt(ARG_KEY_ACTION, action);
        newFragment.setTargetFragment(targetFragment, 0);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        titleResId = args.getInt(ARG_KEY_TITLE, 0);
        notificationId = args.getInt(ARG_KEY_NOTIFICATION, 0);

        // If no rule comes back, the id becomes 0 and action stays 0 because the argument is not
        // read, so the form opens as a new rule.
        if (notificationId != -1) {
            notification = NotificationDao.getNotification(getActivity(), notificationId);
            if (notification != null) {
                this.action = notification.getAction();
            } else {
                notificationId = 0;
            }
        } else {
            this.action = args.getInt(ARG_KEY_ACTION, 0);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The code array runs parallel to the names shown in the change spinner, so
                // spinner position n picks code n.
                int code = getResources().getIntArray(
                        R.array.notification_change_balance_code)[changeSpinner
                        .getSelectedItemPosition()];
                final Rule newNotification = RuleFactory.create(code);

                // Only an edited rule carries the existing row id; a new one is left without it.
                if (notification != null) {
                    newNotification.setRowId(notificationId);
                }

                Amount selectedBalance = (Amount) balanceSpinner.getSelectedItem();
                if (selectedBalance != null) {
                    newNotification.setBalanceId(selectedBalance.getId());
                } else {
                    // With no balance selected, for example for an account with no balances,
                    // nothing is saved and the dialog still closes below.
                    break;
                }

                newNotification.setAccountId(
                        accounts.get(accountSpinner.getSelectedItemPosition()).getId());

                newNotification.setValue(valueInput.getText().toString());
                newNotification.setAction(action);

                // The colour is stored as its spinner position. The else colour drops one for the
                // "don't use" entry: position 0 is stored as "-1" and position 3 as "2", and
                // onCreateDialog adds the one back.
                newNotification.setActionData1("" + colorSpinner.getSelectedItemPosition());
                newNotification.setActionData2("" + (elseColorSpinner.getSelectedItemPosition() - 1));

                // The cast fails unless the target fragment is a NotificationsFragment.
                NotificationDao.saveNotification(getActivity(), newNotification);
                ((NotificationsFragment) getTargetFragment()).reloadNotifications();
                break;
            default:
                throw new IllegalArgumentException();
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View root = View.inflate(getActivity(), R.layout.notification_add_dialog_layout, null);

        accountSpinner = root.findViewById(R.id.dialog_notification_spinner01);
        ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item);
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accountAdapter);
        // Set before the adapter is filled; a callback for the preselected position equals
        // selectedAccountIndex and does nothing, since loadBalances is called directly near the
        // end.
        accountSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id) {
                if (selectedAccountIndex != position) {
                    selectedAccountIndex = position;
                    // False resets the balance spinner to the first balance of the newly chosen
                    // account.
                    loadBalances(accounts.isEmpty() ? null : accounts.get(position), false);
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
        accounts = AccountDao.loadActiveAccounts(getActivity());
        int i = 0;
        for (Account account : accounts) {
            // Null names still get an entry so adapter positions stay aligned with the accounts
            // list.
            accountAdapter.add(account.getName() != null ? account.getName() : "[null]");
            // A stored rule's account is preselected; a new rule keeps index 0.
            if (notification != null && account.getId() == notification.getAccountId()) {
                selectedAccountIndex = i;
            }
            i++;
        }
        accountSpinner.setSelection(selectedAccountIndex);

        balanceSpinner = root.findViewById(R.id.dialog_notification_spinner02);
        balanceAdapter = new AccountArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item);
        balanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        balanceSpinner.setAdapter(balanceAdapter);

        changeSpinner = root.findViewById(R.id.dialog_notification_spinner03);
        ArrayAdapter<CharSequence> changeAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item);
        changeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppUtils.addAllToAdapter(changeAdapter,
                getResources().getStringArray(R.array.notification_change_balance_name));
        changeSpinner.setAdapter(changeAdapter);
        changeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // Codes 4-9 enable the value field; a code outside 1-10 leaves its state as it
                // was.
                int code = getResources()
                        .getIntArray(R.array.notification_change_balance_code)[position];
                // Для кодов 1-3 и 10 значение не вводится
                switch (code) {
                    case 1:
                    case 2:
                    case 3:
                    case 10:
                        valueInput.setEnabled(false);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        valueInput.setEnabled(true);
                        break;
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });

        valueInput = root.findViewById(R.id.dialog_notification_value);

        colorSpinner = root.findViewById(R.id.dialog_notification_spinner04);
        ArrayAdapter<CharSequence> colorAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AppUtils.addAllToAdapter(colorAdapter,
                getResources().getStringArray(R.array.notification_color_name));
        colorSpinner.setAdapter(colorAdapter);

        elseColorSpinner = root.findViewById(R.id.dialog_notification_spinner05);
        ArrayAdapter<CharSequence> elseColorAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item);
        elseColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The "don't use" entry at position 0 puts each colour one position later than in the
        // colour spinner.
        elseColorAdapter.add(getString(R.string.config_balance_dont_use));
        AppUtils.addAllToAdapter(elseColorAdapter,
                getResources().getStringArray(R.array.notification_color_name));
        elseColorSpinner.setAdapter(elseColorAdapter);

        TableRow colorRow = root.findViewById(R.id.dialog_notification_color_row);
        TableRow elseColorRow = root.findViewById(R.id.dialog_notification_color_else_row);
        // Hidden rows still report their spinners' positions, which onClick stores for every
        // action.
        if (action == 2) {
            colorRow.setVisibility(TableRow.VISIBLE);
            elseColorRow.setVisibility(TableRow.VISIBLE);
        } else {
            colorRow.setVisibility(TableRow.GONE);
            elseColorRow.setVisibility(TableRow.GONE);
        }

        // A matching change code is selected by index, and the last match wins. A non-numeric
        // first colour skips both colour selections; an empty else colour selects "don't use", and
        // a stored "2" selects position 3.
        if (notificationId > 0) {
            int[] codes = getResources().getIntArray(R.array.notification_change_balance_code);
            for (int index = 0; index < codes.length; index++) {
                if (codes[index] == notification.getType()) {
                    changeSpinner.setSelection(index);
                }
            }
            valueInput.setText(notification.getValue());
            try {
                colorSpinner.setSelection(Integer.parseInt(notification.getActionData1()));
                if (!TextUtils.isEmpty(notification.getActionData2())) {
                    elseColorSpinner
                            .setSelection(Integer.parseInt(notification.getActionData2()) + 1);
                } else {
                    elseColorSpinner.setSelection(0);
                }
            } catch (NumberFormatException e) {
            }
        } else {
            // A new rule starts on the second colour and, past the placeholder, on the first else
            // colour.
            colorSpinner.setSelection(1);
            elseColorSpinner.setSelection(1);
        }

        // True lets loadBalances select the stored rule's balance; with no accounts the balance
        // spinner stays empty and OK saves nothing.
        loadBalances(accounts.isEmpty() ? null : accounts.get(selectedAccountIndex), true);

        return new AlertDialog.Builder(getActivity()).setView(root).setTitle(titleResId)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(android.R.string.ok, this).create();
    }

    /**
     * Replaces the balance spinner's items with the balances of the given account and selects one;
     * a null account leaves the spinner as it was.
     */
    private void loadBalances(Account account, boolean setCurrent) {

        if (account == null) {
            return;
        }

        balanceAdapter.clear();
        final List<Amount> list = BalanceDao.listBalances(getActivity(), account.getId());
        for (Amount amount : list) {
            balanceAdapter.add(amount);
        }

        // Selects the balance whose id matches the stored rule and returns; with no rule, no match
        // or setCurrent false, position 0 is selected.
        if (setCurrent) {
            int index = 0;
            for (Amount amount : list) {
                if (notification != null) {
                    if (amount.getId() == notification.getBalanceId()) {
                        balanceSpinner.setSelection(index);
                        return;
                    }
                }
                index++;
            }

        }

        balanceSpinner.setSelection(0);
    }
}
