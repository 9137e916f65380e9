/*
 * Shows one account's name and a list line for each balance, adding the day's and the month's
 * change to numeric balances. The account id comes from the extra that start puts in, or else from
 * the last segment of the intent's data URI. An unknown account closes the screen at once.
 */
package com.zalnodor.balance;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.view.BalanceFormatter;
import com.zalnodor.balance.view.ThemedActionBarActivity;

/**
 * One account's balances with their changes of the day and of the month. Started from the
 * account list, or from a widget with the data balanceby://account/id/&lt;id&gt;.
 */
public class StatisticsActivity extends ThemedActionBarActivity {

    private static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";

    /**
     * The extra set here takes precedence over any data URI in onCreate.
     */
    public static void start(Context ctx, int accountId) {
        Intent intent = new Intent(ctx, StatisticsActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        Intent intent = getIntent();
        Uri data = intent.getData();
        int accountId = intent.hasExtra(EXTRA_ACCOUNT_ID) || data == null
                ? intent.getIntExtra(EXTRA_ACCOUNT_ID, 0)
                : Integer.parseInt(data.getLastPathSegment());
        Account account = AccountDao.loadAccount(this, accountId);
        // For a missing account nothing is shown, and the return skips the rest of the setup.
        if (account == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.statistics_name)).setText(account.getName());

        ArrayAdapter<String> balances = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Amount amount : BalanceDao.listBalances(this, accountId)) {
            String line = BalanceFormatter.formatBalance(amount);
            // A non-empty label is put in front, as "Main: " followed by the formatted balance.
            if (amount.getLabel() != null && amount.getLabel().length() > 0) {
                line = amount.getLabel() + ": " + line;
            }
            // Delta slot 1 runs over the day and slot 3 over the month: increases minus decreases.
            if (amount.getType() == 0) {
                line += "\n" + getString(R.string.statistics_daily_change,
                        BalanceFormatter.formatDelta(amount.getPlusDelta(1) - amount.getMinusDelta(1), amount.isFractional()))
                        + "   " + getString(R.string.statistics_monthly_change,
                        BalanceFormatter.formatDelta(amount.getPlusDelta(3) - amount.getMinusDelta(3), amount.isFractional()));
            }
            balances.add(line);
        }
        ((ListView) findViewById(R.id.statistics_balances)).setAdapter(balances);
    }
}
