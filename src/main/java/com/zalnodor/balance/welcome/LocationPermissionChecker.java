/*
 * Decides from the SIM operator and the registered cells whether to offer the user a prompt for
 * coarse location and phone-state permissions. run compares the SIM operator with a fixed code
 * and, on a match, goes straight to checkPermissions. Otherwise, if location is already granted on
 * API 17 or later, it scans registered LTE cells, and WCDMA cells on API 18 or later, through
 * isHomeNetwork, which calls checkPermissions on a matching cell. checkPermissions reaches
 * showWelcomeDialog only when a permission is missing, and a SharedPreferences flag keeps the
 * dialog from being offered after the first time. Exceptions go to Crashlytics instead of
 * propagating.
 */
package com.zalnodor.balance.welcome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.zalnodor.balance.R;
import com.zalnodor.balance.util.AccountEvents;
import com.zalnodor.balance.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LocationPermissionChecker implements Runnable {
    /**
     * May be null, in which case run does nothing.
     */
    private final Activity activity;

    public LocationPermissionChecker(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity != null) {
            try {
                // Everything below runs inside the try, so any exception, such as a
                // SecurityException from a telephony call, is logged to Crashlytics and run ends
                // quietly.
                final TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

                final String networkOperator = tel.getSimOperator();
                if (!"25701".equalsIgnoreCase(networkOperator)) {
                    // getAllCellInfo needs API 17 and coarse location; without that permission
                    // this branch neither scans cells nor prompts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                            && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        final List<CellInfo> cells = tel.getAllCellInfo();
                        // A null or empty cell list ends the run without any prompt.
                        if (cells != null && !cells.isEmpty()) {
                            for (final CellInfo cellInfo : cells) {
                                // Only registered (serving) cells are tested; neighbouring cells
                                // are skipped.
                                if (cellInfo != null && cellInfo.isRegistered()) {

                                    boolean needToCheckPermissions = false;
                                    if (cellInfo instanceof CellInfoLte) {
                                        final CellIdentityLte lte = ((CellInfoLte) cellInfo).getCellIdentity();
                                        needToCheckPermissions = isHomeNetwork(activity, lte.getMcc(), lte.getMnc());
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        if (cellInfo instanceof CellInfoWcdma) {
                                            final CellIdentityWcdma wcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                                            needToCheckPermissions = isHomeNetwork(activity, wcdma.getMcc(), wcdma.getMnc());
                                        }
                                    }

                                    // Stops at the first matching cell, because isHomeNetwork has
                                    // already run the permission check; cells that don't match let
                                    // the loop continue.
                                    if (needToCheckPermissions) return;
                                }
                            }
                        }
                    }
                } else {
                    checkPermissions(activity);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void checkPermissions(final Activity activity) {
        // Either missing permission is enough: location granted but phone state denied still leads
        // to the dialog, which is the only case left when coming from the cell scan.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            showWelcomeDialog(activity);
        }
    }

    /**
     * @return true if the cell belongs to the network with MCC 257 and MNC 1
     */
    private boolean isHomeNetwork(final Activity activity, final int mcc, final int mnc) {
        // Besides returning the result, a match triggers checkPermissions as a side effect, so
        // callers only need to stop looping.
        final boolean result = (mcc == 257 && mnc == 1);
        if (result) checkPermissions(activity);
        return result;
    }

    @SuppressLint("ApplySharedPref")
    private void showWelcomeDialog(final Activity activity) {
        // Nothing is shown or recorded unless AccountEvents.canShowDialogs allows it.
        if (AccountEvents.canShowDialogs(activity)) {
            final SharedPreferences sharedPreferences = activity.getSharedPreferences("VelcomeTracker", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("KEY_VELCOME_DIALOG_SHOULD_BE_SHOWN", true)) {
                // The flag is cleared with a synchronous commit before the dialog is built, so the
                // dialog is not offered again even if the user cancels it.
                sharedPreferences.edit().putBoolean("KEY_VELCOME_DIALOG_SHOULD_BE_SHOWN", false).commit();

                // Recomputed here through PermissionUtils, so only the permissions still missing
                // at this moment are requested.
                final Collection<String> missingPermissions = new ArrayList<>();
                for (final String permission : new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.READ_PHONE_STATE}) {
                    if (!PermissionUtils.hasPermission(activity, permission)) {
                        missingPermissions.add(permission);
                    }
                }

                if (!missingPermissions.isEmpty()) {
                    // Posting to the UI thread lets the dialog be built there whichever thread
                    // calls run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.velcome_special_dialog)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // Requests only the missing permissions, with request
                                            // code 0.
                                            PermissionUtils.requestPermissions(activity, 0, missingPermissions.toArray(new String[0]));
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_cancel, null)
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        }
    }
}
