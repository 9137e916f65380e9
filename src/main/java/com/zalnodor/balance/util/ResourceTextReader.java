/*
 * Reads raw text resources for display. Both readers go line by line, end each line with a newline
 * and close the reader. On an IOException they return its message in place of the text.
 */
package com.zalnodor.balance.util;

import android.content.Context;

import com.zalnodor.balance.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ResourceTextReader {

    public static String readDonateText(Context context, int resId) {
        final InputStream inputStream = context.getResources().openRawResource(R.raw.donate);
        try {
            // The donate text is decoded as CP1251.
            final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "CP1251"));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append("\n");
            }
            r.close();
            return total.toString();
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    public static String readVersionHistory(Context context, int resId, int versionCode) {
        final InputStream inputStream = context.getResources().openRawResource(R.raw.version_history);
        try {
            final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder total = new StringBuilder();

            StringBuilder providerUpdate = new StringBuilder();
            final String[] addedProviders = AccountPrefs.getAddedProviders(context);
            final String[] updatedProviders = AccountPrefs.getUpdatedProviders(context);
            // When AccountPrefs holds added or updated providers, a bold underlined heading and
            // the lists from HelpUtils.buildProviderList() go before the version history, each
            // followed by two line breaks.
            if ((addedProviders != null && addedProviders.length > 0) || (updatedProviders != null && updatedProviders
                    .length > 0)) {
                providerUpdate.append("<b><u>").append(context.getString(R.string.repository_updated_providers))
                        .append("</u></b><br>").append("<br>");
                if (addedProviders != null && addedProviders.length > 0) {
                    providerUpdate.append(HelpUtils.buildProviderList(context, addedProviders, R.string
                            .repository_updated_providers_added)).append("<br>").append("<br>");
                }
                if (updatedProviders != null && updatedProviders.length > 0) {
                    providerUpdate.append(HelpUtils.buildProviderList(context, updatedProviders, R.string
                            .repository_updated_providers_updated)).append("<br>").append("<br>");
                }
            }

            total.append(providerUpdate.toString());

            // Read until the marker of the given version
            for (String line; (line = r.readLine()) != null; ) {
                // Worked case: lines '[12]', 'fix A', '[11]', 'fix B' with versionCode 11 keep
                // '[12]' and 'fix A' and stop at '[11]'. Removing bracketed numbers then leaves an
                // empty line and 'fix A'. If the marker never appears, the whole file is kept.
                if (line.equals("[" + versionCode + "]")) break;
                total.append(line).append("\n");
            }
            r.close();
            // The removal covers the whole result, so any '[digits]' text inside lines or provider
            // names is stripped too.
            return total.toString().replaceAll("\\[\\d+\\]", "");
        } catch (IOException e) {
            return e.getMessage();
        }
    }

}
