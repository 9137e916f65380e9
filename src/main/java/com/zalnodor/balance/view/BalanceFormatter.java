/*
 * Turns balance amounts into display text and styles the views that show them. formatBalance sends
 * numeric amounts (type 0) through formatAmount and returns the stored text of type 1 amounts.
 * formatAmount rescales kilobytes to megabytes, writes minutes and seconds as clock text depending
 * on the minutes view format in AppSettings, and otherwise prints the number and unit. The other
 * helpers pick a background drawable from status and color, sign a balance change, shorten a
 * timestamp, and post toasts to the main thread. Every call shares the three static DecimalFormat
 * instances.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.model.Amount;
import com.zalnodor.balance.core.util.NumberPadding;
import com.zalnodor.balance.util.AppSettings;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class BalanceFormatter {
    /**
     * Groups thousands with the default locale's separator and rounds to a whole number;
     * DecimalFormat rounds half-even, so 12.5 prints as "12".
     */
    private static final DecimalFormat integerFormat;
    /**
     * Always prints two decimals, so 3 becomes "3.00".
     */
    private static final DecimalFormat decimalFormat;
    /**
     * Pads to at least two digits, so 5 becomes "05".
     */
    private static final DecimalFormat twoDigitFormat;

    static {
        integerFormat = new DecimalFormat("#,##0");
        decimalFormat = new DecimalFormat("#,##0.00");
        twoDigitFormat = new DecimalFormat("00");
    }

    /**
     * Shorthand that always appends the unit.
     */
    public static String formatBalance(Amount amount) {
        return formatBalance(amount, true);
    }

    /**
     * A null amount, or a type other than 0 or 1, gives an empty string.
     */
    public static String formatBalance(Amount amount, boolean showUnit) {
        String result = "";
        if (amount != null) {
            switch (amount.getType()) {
                case 0:
                    result = formatAmount(amount, showUnit);
                    break;
                case 1:
                    result = amount.getTextValue();
                    break;
            }
        }
        return result;
    }

    private static String formatAmount(final Amount amount, boolean showUnit) {
        String result = "";
        if (amount != null) {
            String unit = amount.getUnit();
            double value = amount.getValue();
            // Megabytes are used only from 1024 Kb upward, so 1536 Kb becomes 1.5 Mb, which prints
            // as "1.50 Mb" for a fractional amount.
            if ("Kb".equalsIgnoreCase(unit) && value >= 1024) {
                unit = "Mb";
                value = value / 1024;
            } else if (("мин".equalsIgnoreCase(unit) || "min".equalsIgnoreCase(unit))
                    && (AppSettings.getInstance().getMinutesViewFormat() != 0)) {
                // Minutes view format 1 always shows hours. A format above 10 is a threshold in
                // minutes, and only values above it switch to hours. Formats 2 to 10 fall through
                // to the plain number.
                if (AppSettings.getInstance().getMinutesViewFormat() == 1 || AppSettings.getInstance().getMinutesViewFormat() > 10) {
                    // format in hours
                    if (AppSettings.getInstance().getMinutesViewFormat() == 1 || value > AppSettings.getInstance().getMinutesViewFormat()) {
                        // 125.5 minutes gives 2 hours, 5 whole minutes and (125.5 - 120 - 5) * 60
                        // = 30 seconds, so "2:05:30" once NumberPadding.pad has been applied. The
                        // unit is left off even when showUnit is true.
                        int hours = (int) (value / 60);
                        int minutes = (int) (value % 60);

                        int seconds = (int) ((value - (hours * 60) - minutes) * 60);
                        return "" + hours + ":" + NumberPadding.pad(minutes) + ":" + NumberPadding.pad(seconds);
                    }
                }
            } else if (("сек".equalsIgnoreCase(unit) || "sec".equalsIgnoreCase(unit))
                    && (AppSettings.getInstance().getMinutesViewFormat() != 0)) {
                // Seconds are rounded to whole seconds first. 3725 gives "1:02:05" and 125 gives
                // "2:05". Neither form carries a unit.
                long valueInSec = Math.round(value);
                if (valueInSec >= 3600) {
                    long hours = valueInSec / 3600;
                    long off = valueInSec - 3600 * hours;
                    return String.valueOf(hours) + ":" + String.valueOf(twoDigitFormat.format(off / 60)) + ":" + String.valueOf(twoDigitFormat.format(off % 60));
                }
                long minutes = valueInSec / 60;
                long seconds = valueInSec % 60;
                return "" + minutes + ":" + twoDigitFormat.format(seconds);
            }

            // Fractional amounts keep two decimals, all others are rounded to whole numbers.
            if (amount.isFractional()) {
                result = decimalFormat.format(value) + (showUnit ? (" " + unit) : "");
            } else {
                result = integerFormat.format(value) + (showUnit ? (" " + unit) : "");
            }
        }
        return result;
    }

    /**
     * @param balance view whose background is set from the amount's status and color group
     */
    public static void applyBackground(TextView balance, Amount amount) {


        // Status 2 overrides the color group and always shows grey; unknown groups leave the
        // background unchanged.
        if (amount.getStatus() == 2) {
            balance.setBackgroundResource(R.drawable.balance_background_grey);
        } else {
            // Color groups 0 and 2 both map to green. The amount must be non-null, because its
            // status is read first.
            switch (amount.getColor()) {
                case 0: {
                    balance.setBackgroundResource(R.drawable.balance_background_green);
                    break;
                }
                case 1: {
                    balance.setBackgroundResource(R.drawable.balance_background_red);
                    break;
                }
                case 2: {
                    balance.setBackgroundResource(R.drawable.balance_background_green);
                    break;
                }
                case 3: {
                    balance.setBackgroundResource(R.drawable.balance_background_blue);
                    break;
                }
                case 4: {
                    balance.setBackgroundResource(R.drawable.balance_background_magenta);
                    break;
                }
            }
        }
    }

    /**
     * Only positive values get "+". Negatives get their "-" from the formatter and zero stays
     * unsigned, so 12.5 gives "+12.50" or "+12", and -3 gives "-3".
     */
    public static String formatDelta(double balanceDelta,
                                     boolean isDecimalFormat) {
        if (isDecimalFormat) {
            return (balanceDelta > 0 ? "+" : "") + decimalFormat.format(balanceDelta);
        } else {
            return (balanceDelta > 0 ? "+" : "") + integerFormat.format(balanceDelta);
        }
    }

    /**
     * A null timestamp gives an empty string.
     */
    public static String formatTimestamp(Long timestamp) {
        if (timestamp == null) {
            return "";
        }
        GregorianCalendar today = new GregorianCalendar();
        Date now = new Date();
        today.setTime(now);
        GregorianCalendar event = new GregorianCalendar();
        event.setTimeInMillis(timestamp);
        // Compares only the day of the year of the event and of now.
        boolean isPreviousDay = Math.abs(today.get(Calendar.DAY_OF_YEAR) - event.get(Calendar.DAY_OF_YEAR)) > 0;
        // Whole days elapsed, by integer division, so this is true only after at least 24 hours.
        // Future timestamps give zero or less.
        boolean isMoreThanein24h = (now.getTime() - timestamp) / (24 * 60 * 60 * 1000) > 0;
        // Both tests must hold. At 10:00, an event from yesterday at 20:00 is only 14 hours old,
        // so it still shows as "20:00".
        if (isPreviousDay && isMoreThanein24h) {
            int month = (event.get(Calendar.MONTH) + 1);
            // The day is unpadded and the month padded, so 5 March gives "5.03".
            return event.get(Calendar.DAY_OF_MONTH) + "." + (month < 10 ? ("0" + month) : month);
        } else {
            int minutes = event.get(Calendar.MINUTE);
            // The hour is unpadded and the minutes padded, so "9:05".
            return event.get(Calendar.HOUR_OF_DAY) + ":" + (minutes < 10 ? ("0" + minutes) : minutes);
        }
    }

    /**
     * The toast is created and shown on the main looper, so callers on worker threads can use this
     * and showToast alike.
     */
    public static void showToastResource(final Context context, final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }
}
