/*
 * Adapts a list of Amount values to a spinner or list built from single TextViews. The closed view
 * and each drop-down row both get the formatted balance with the label appended, and status 2
 * items are struck through.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnodor.balance.core.model.Amount;

public final class AccountArrayAdapter extends ArrayAdapter<Amount> {

    /**
     * The resource must be a layout whose root is a TextView, because each view that ArrayAdapter
     * builds is cast to TextView before binding.
     */
    public AccountArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        bindItem((TextView) v, position);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        bindItem((TextView)v, position);
        return v;
    }

    private void bindItem(TextView tw, int position) {
        Amount item = getItem(position);
        tw.setText(formatTitle(item));
        // Status 2 amounts are drawn struck through.
        if (item.getStatus() == 2) {
            tw.setPaintFlags(tw.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // The flag is cleared as well as set because a recycled view may still carry it from
            // an earlier item.
            tw.setPaintFlags(tw.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    private static String formatTitle(Amount amount) {
        String formated = BalanceFormatter.formatBalance(amount);
        if (!TextUtils.isEmpty(amount.getLabel())) {
            formated += " (" + amount.getLabel() + ")";
        }
        return formated;
    }
}
