/*
 * Helpers for help content. openHelp() opens a localized help page in an external viewer, and
 * buildProviderList() formats provider ids as an HTML fragment for the update notification and the
 * version history.
 */
package com.zalnodor.balance.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalnodor.balance.core.repository.RepoServer;
import com.zalnodor.balance.core.repository.RepositoryManager;

import java.util.Locale;

public final class HelpUtils {

    public static void openHelp(final Context context, String page) {
        final String lang = Locale.getDefault().getLanguage();
        final RepoServer server = new RepoServer(context);
        // The path uses the default locale's language code, such as 'en', followed by the page
        // name. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer.
        String url = "http://docs.example/balanceby/help/" + lang + "/" + page;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static StringBuilder buildProviderList(Context context, String[] providerIds,
                                                  int titleResId) {
        final StringBuilder sb = new StringBuilder();
        if (providerIds != null && providerIds.length > 0) {
            // Worked case: ids [x, y] give '<u>title</u><br>' followed by both provider names
            // joined by ', '. Null or empty ids give an empty builder.
            sb.append("<u>").append(context.getString(titleResId)).append("</u><br>");
            for (int i = 0; i < providerIds.length; ++i) {
                if (i > 0) sb.append(", ");
                sb.append(RepositoryManager.getProviderName(context, providerIds[i]));
            }
        }
        return sb;
    }
}
