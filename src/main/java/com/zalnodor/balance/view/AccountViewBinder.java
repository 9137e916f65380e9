/*
 * Fills one account row holder from the cursor's current row. It loads the icon, sets the name,
 * tariff line, error text, status icon and update time, then draws the main balance, the web pay
 * and send-report buttons and the secondary balance slots. Most views are either set or hidden on
 * each call, so a reused holder does not keep an earlier row's state. The AppSettings singleton
 * decides whether error text shows, whether the report hint tooltip still appears and how many
 * slots are read.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.balance.R;
import com.zalnodor.balance.VersionUtils;
import com.zalnodor.balance.core.content.account.AccountDao;
import com.zalnodor.balance.core.content.account.BalanceDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.repository.IconLoader;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.dialog.NotificationDialog;
import com.zalnodor.balance.dialog.WebPayDialog;
import com.zalnodor.balance.util.AppSettings;

import java.io.File;

public final class AccountViewBinder {

    /**
     * The cursor must already be positioned on the account row, and every column is read by name
     * through CursorUtils. fm shows the web pay or notice dialog, and fragment is kept only by the
     * report listener.
     */
    public static void bindAccountRow(final Context context, AccountRowHolder row, Cursor cursor,
                                      com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadListener, final FragmentManager fm, AccountsListFragment fragment) {
        // A repository_flag of 1 selects the local icon file. Any other value builds a remote icon
        // URL from the repository id.
        int flag = CursorUtils.getIntColumn(cursor, "repository_flag");
        final boolean isStandardRepo = flag == 1;
        final boolean isLightTheme = AppUtils.isLightTheme(context);
        final String providerType = CursorUtils.getStringColumn(cursor, "account_provider_type");
        final String accountLogin = CursorUtils.getStringColumn(cursor, "account_login");
        // An explicit account icon wins; otherwise the repository icon is used. The resolved
        // string stays in icon and is later handed to the web pay dialog.
        String icon = CursorUtils.getStringColumn(cursor, "account_icon_id");
        if (!TextUtils.isEmpty(icon)) {
            row.getIcon().setTag(icon);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(icon, row.getIcon(), IconLoader.displayOptions, loadListener);
        } else {
            row.getIcon().setTag(providerType);
            if (isStandardRepo) {
                String iconLoc = CursorUtils.getStringColumn(cursor, "repository_icon");
                File icoFile = IconLoader.iconFile(iconLoc);
                if (icoFile != null) {
                    icon = "file:///" + icoFile.getPath();
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(icon, row.getIcon(), IconLoader.displayOptions, loadListener);
                } else {
                    // When IconLoader finds no file, null is still sent to the loader, so its
                    // display options decide what replaces the previous row's image.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(null, row.getIcon(), IconLoader.displayOptions, loadListener);
                }
            } else {
                String repoId = CursorUtils.getStringColumn(cursor, "repository_repo_id");
                String iconLoc = CursorUtils.getStringColumn(cursor, "repository_icon");
                icon = IconLoader.iconUrl(repoId, iconLoc);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(icon, row.getIcon(), IconLoader.displayOptions, loadListener);
            }
        }
        //заголовок
        String label = CursorUtils.getStringColumn(cursor, "account_name");
        row.getLabel().setText(label);


        //второй заголовок
        TextView descr = row.getInfo1();
        if (CursorUtils.isNullColumn(cursor, "account_tarif_plan")) {
            descr.setVisibility(View.GONE);
        } else {
            descr.setVisibility(View.VISIBLE);
            descr.setText(CursorUtils.getStringColumn(cursor, "account_tarif_plan"));
        }

        //Текст ошибки
        AppSettings applicationSettings = AppSettings.getInstance();
        final String errorMessage = CursorUtils.getStringColumn(cursor, "account_error_message");
        TextView errorInfo = row.getErrorInfo();
        // Error text appears only when the message is non-empty and the settings singleton exists
        // and allows it. The send-report button below ignores this setting and depends on the
        // message alone.
        if (!TextUtils.isEmpty(errorMessage) && applicationSettings != null && applicationSettings.isShowErrorMessage()) {
            errorInfo.setVisibility(View.VISIBLE);
            errorInfo.setText(errorMessage);
        } else {
            errorInfo.setVisibility(View.GONE);
        }

        //здорвие счета
        int state = CursorUtils.getIntColumn(cursor, "account_status");
        ImageView statusView = row.getStatus();
        // Codes 100 and 101 share one drawable, as do 2 and 21. The theme chooses between two icon
        // sets for 3 and for 2/21, and any unlisted code hides the icon.
        switch (state) {
            case 100:
            case 101:
                statusView.setImageResource(R.drawable.status_error);
                statusView.setVisibility(View.VISIBLE);
                break;
            case 3:
                statusView.setImageResource(isLightTheme ? R.drawable.ic_refresh : R.drawable.status_updating);
                statusView.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 21:
                statusView.setImageResource(isLightTheme ? R.drawable.ic_refresh_in_queue : R.drawable.status_to_update);
                statusView.setVisibility(View.VISIBLE);
                break;
            case 4:
                statusView.setImageResource(R.drawable.status_ext_cmd);
                statusView.setVisibility(View.VISIBLE);
                break;

            default:
                statusView.setVisibility(View.GONE);
        }

        long updateTime = CursorUtils.getLongColumn(cursor, "account_update_time");
        TextView timeView = row.getTimeView();
        timeView.setVisibility(View.VISIBLE);
        timeView.setText(BalanceFormatter.formatTimestamp(updateTime));

        View webPay = row.getWebPayButton();
        // The button is reset first, which clears the listener left by a reused row. It is shown
        // again only if a main balance exists and the provider type has a non-empty service code.
        if (webPay != null) {
            webPay.setOnClickListener(null);
            webPay.setVisibility(View.GONE);
        }

        Amount mainAmount = null;
        // Any exception from here on is logged under the tag AccountPresenter and does not reach
        // the caller. Views not yet reached keep what they had.
        try {
            TextView bv = row.getBalanceView(0);
            String balanceColumn = "account_balance_0";
            // The main balance needs both a non-null account_balance_0 column and a non-null
            // Amount from BalanceDao. If either is missing, slot 0 is hidden.
            if (!CursorUtils.isNullColumn(cursor, balanceColumn)) {
                mainAmount = BalanceDao.readBalanceWithSuffix(cursor, "0");
                if (mainAmount != null) {
                    bv.setVisibility(View.VISIBLE);
                    bv.setText(BalanceFormatter.formatBalance(mainAmount));
                    if (isLightTheme) {
                        TypedValue value = new TypedValue();
                        bv.getContext().getTheme().resolveAttribute(R.attr.mainBalanceBackground, value, true);
                        bv.setBackgroundResource(value.resourceId);

                        // Status 2 amounts get grey text on the light theme and use the generic
                        // per-amount background on the dark theme.
                        if (mainAmount.getStatus() == 2) {
                            bv.setTextColor(context.getResources().getColor(R.color.grey));
                        } else {
                            bv.setTextColor(context.getResources().getColor(R.color.balance1_color_light));
                        }
                    } else {
                        // On the dark theme, only an amount with a status other than 2 and color 0
                        // gets the fixed main background and default style, for example status 1
                        // with color 0. Status 2 or any non-zero color goes through
                        // applyBackground with Text_MainBalance.
                        if (mainAmount.getStatus() != 2 && mainAmount.getColor() == 0) {
                            bv.setBackgroundResource(R.drawable.balance_background_main);
                            bv.setTextAppearance(context, R.style.Text_MainBalanceDefault);
                        } else {
                            BalanceFormatter.applyBackground(bv, mainAmount);
                            bv.setTextAppearance(context, R.style.Text_MainBalance);
                        }
                    }
                    final String serviceCode = WebPayDialog.serviceCodes.get(providerType);
                    if (webPay != null && !TextUtils.isEmpty(serviceCode)) {
                        // icon may have been reassigned above, so a final copy is made for the
                        // listener. It holds whichever icon string was resolved for this row.
                        final String finalIcon = icon;
                        webPay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both branches use the tag webPay. Versions without web pay
                                // support get a notice dialog instead of the payment dialog.
                                if (VersionUtils.isWebPaySupported()) {
                                    WebPayDialog dialog = WebPayDialog
                                            .newInstance(finalIcon, accountLogin, serviceCode, providerType);
                                    dialog.show(fm, "webPay");
                                } else {
                                    NotificationDialog dialog =
                                            NotificationDialog.newInstance(R.string.app_name, R.string.web_pay_android_version_limitation);
                                    dialog.show(fm, "webPay");
                                }
                            }
                        });
                        webPay.setVisibility(View.VISIBLE);
                    }
                } else {
                    bv.setVisibility(View.GONE);
                }
            } else {
                bv.setVisibility(View.GONE);
            }

            View sendReportButton = row.getSendMessageButton();
            if (sendReportButton != null) {
                // The report button follows only the error message. An empty message hides it and
                // drops its listener, while a non-empty one shows it with a listener bound to an
                // Account built from this cursor row.
                if (TextUtils.isEmpty(errorMessage)) {
                    sendReportButton.setVisibility(View.GONE);
                    sendReportButton.setOnClickListener(null);
                } else {
                    sendReportButton.setVisibility(View.VISIBLE);
                    final Account account = AccountDao.fromCursor(context, cursor);
                    sendReportButton.setOnClickListener(new ReportClickListener(context, fragment, account));
                    AppSettings settings = AppSettings.getInstance(context);
                    // The hint flag is saved before the tooltip is shown, so later binds skip it.
                    // A button still unmeasured, with width 0, defers the tooltip to the next
                    // global layout.
                    if (!settings.isErrorHintShown()) {
                        settings.setErrorHintShown(context);
                        if (sendReportButton.getMeasuredWidth() == 0) {
                            ViewTreeObserver vto = sendReportButton.getViewTreeObserver();
                            vto.addOnGlobalLayoutListener(new ReportTooltipLayoutListener(sendReportButton, context));
                        } else {
                            new TooltipPopup(context.getString(R.string.send_report_menu_label)).show(context, sendReportButton);

                        }
                    }

                    // When an error is present, the main balance slot is hidden even if it was
                    // just filled above. This happens only when the layout has a send-message
                    // button.
                    bv.setVisibility(View.GONE);
                }
            }

            // If any of the three AppSettings checks is true, maxIndex is 11 and slots 1 to 10 are
            // read. Otherwise it is 5 and only slots 1 to 4 are read.
            int maxIndex = AppSettings.isFirstFlag() || AppSettings.isSupported() || AppSettings.isSecondFlag() ? 11 : 5 ;
            for (int i = 1; i < maxIndex; i++) {
                // Slot i reads column account_balance_i and the Amount with suffix i. A null
                // column or a null Amount hides the slot.
                if (!CursorUtils.isNullColumn(cursor, "account_balance_" + i)) {
                    Amount amount = BalanceDao.readBalanceWithSuffix(cursor, "" + i);
                    if (amount != null) {
                        TextView v = row.getBalanceView(i);
                        v.setVisibility(View.VISIBLE);
                        v.setText(BalanceFormatter.formatBalance(amount));

                        if (v instanceof HintableTextView) {
                            ((HintableTextView) v).setBalanceHint(amount.getLabel());
                        }

                        // Secondary backgrounds are applied only on the dark theme; light-theme
                        // slots are left untouched.
                        if (!isLightTheme) {
                            BalanceFormatter.applyBackground(v, amount);
                        }
                    } else {
                        row.getBalanceView(i).setVisibility(View.GONE);
                    }
                } else {
                    TextView v = row.getBalanceView(i);
                    v.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            Log.e("AccountPresenter", "draw: ", e);
        }
    }

}
