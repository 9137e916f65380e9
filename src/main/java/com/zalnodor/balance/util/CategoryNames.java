/*
 * Turns a category token that starts with "#" into display text. Fixed tokens map to string
 * resources, and "#country_" followed by a code becomes that country's name in the default locale.
 * An unrecognised token, or null, yields null, so callers must handle a missing name.
 */
package com.zalnodor.balance.util;

import android.content.Context;

import com.zalnodor.balance.R;

import java.util.Locale;

public final class CategoryNames {

    public static String getCategoryName(final Context context, final String categoryName) {
        if ("#phone_num".equals(categoryName)) {
            return context.getString(R.string.name_phone_num);
        } else if ("#telephony".equals(categoryName)) {
            return context.getString(R.string.name_telephony);
        } else if ("#inet_providers".equals(categoryName)) {
            return context.getString(R.string.name_inet_providers);
        } else if ("#tv_iptel".equals(categoryName)) {
            return context.getString(R.string.name_tv_iptel);
        } else if ("#finance".equals(categoryName)) {
            return context.getString(R.string.name_finance);
        } else if ("#hosting".equals(categoryName)) {
            return context.getString(R.string.name_hosting);
        } else if ("#transport".equals(categoryName)) {
            return context.getString(R.string.name_transport);
        } else if ("#weather".equals(categoryName)) {
            return context.getString(R.string.name_weather);
        } else if ("#bonus".equals(categoryName)) {
            return context.getString(R.string.name_bonus);
        } else if ("#shops".equals(categoryName)) {
            return context.getString(R.string.name_shops);
        } else if ("#games".equals(categoryName)) {
            return context.getString(R.string.name_games);
        } else if ("#other".equals(categoryName)) {
            return context.getString(R.string.name_other);
        } else if ("#inter".equals(categoryName)) {
            return context.getString(R.string.country_inter);
        } else if ("#custom".equals(categoryName)) {
            return context.getString(R.string.name_custom);
        } else if (categoryName != null && categoryName.startsWith("#country_")) {
            final String fullCode = categoryName.substring("#country_".length());
            if ("inter".equals(fullCode)) {
                return context.getString(R.string.country_inter);
            }
            // For a code it has no name for, getDisplayCountry returns the code itself instead of
            // failing.
            return new Locale("", fullCode).getDisplayCountry();
        } else if ("#login".equals(categoryName)) {
            return context.getString(R.string.account_login_title);
        } else if ("#password".equals(categoryName)) {
            return context.getString(R.string.account_password_title);
        } else if ("#region".equals(categoryName)) {
            return context.getString(R.string.account_region_title);
        }
        // Null input also ends here: each equals check is called on the literal, and startsWith is
        // guarded by the null check.
        return null;
    }

}
