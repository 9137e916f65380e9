/*
 * Handles a tap on an account's send-report button. It opens a problem-description dialog and,
 * once the user enters text, passes the message and the account to the list fragment for sending.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.view.View;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.util.ProblemReportDialog;

final class ReportClickListener implements View.OnClickListener {
    private final Context context;
    private final AccountsListFragment fragment;
    private final Account account;

    /**
     * The account is built when the row is bound, so a tap reports that row even after the cursor
     * has moved on.
     */
    ReportClickListener(Context context, AccountsListFragment fragment, Account account) {
        this.context = context;
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void onClick(View v) {
        ProblemReportDialog.showProblemDialog(context, R.string.describe_your_problem,
                new ProblemReportDialog.ProblemDescriptionListener() {
                    @Override
                    public void onDescribed(String message) {
                        fragment.sendReport(account, message);
                    }
                });
    }
}
