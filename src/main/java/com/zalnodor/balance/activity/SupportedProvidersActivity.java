/*
 * Shows the supported providers as an HTML page built from a three-level repository tree:
 * top-level groups, their subgroups and the providers under each subgroup. Each level is fetched
 * by passing the parent's id to RepositoryDao.listRepositories, starting with null for the roots.
 * The built string is loaded into the activity's web view, whose client is set to
 * ProvidersWebViewClient.
 */
package com.zalnodor.balance.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.view.WebViewActivity;

import java.util.Iterator;

public class SupportedProvidersActivity extends WebViewActivity {
    /**
     * Launcher that passes the page title as the KEY_EXTRA_TITLE extra.
     */
    public static void start(final Context context, String title) {
        Intent intent = new Intent(context, SupportedProvidersActivity.class);
        intent.putExtra("KEY_EXTRA_TITLE", title);
        context.startActivity(intent);
    }

    @Override
    protected final void loadUrl(WebView view) {
        // the passed view is ignored, the activity's own web view is used
        this.webView.loadData(getHtmlData(getApplicationContext()), "text/html; charset=UTF-8", null);
    }

    @Override
    protected final void initWebView() {
        super.initWebView();
        // Runs after the base setup, so this client is the one in effect.
        webView.setWebViewClient(new ProvidersWebViewClient(this));
    }

    private String getHtmlData(Context context) {
        StringBuilder body = new StringBuilder();

        Iterator<RepositoryEntry> iterator = RepositoryDao.listRepositories(context, null).iterator();
        while (iterator.hasNext()){
            RepositoryEntry providerType = iterator.next();
            // Group names are upper-cased; a line break separates groups, with none after the
            // last.
            body.append("<h2><b>").append(providerType.getName().toUpperCase()).append("</b></h2>");
            Iterator<RepositoryEntry> subIterator = RepositoryDao.listRepositories(context, providerType.getId()).iterator();
            while (subIterator.hasNext()) {
                RepositoryEntry subType = subIterator.next();
                body.append("<h3>")
                        .append("<b>").append(subType.getName()).append("</b>")
                        .append(":").append("</h3>");

                Iterator<RepositoryEntry> providerIterator = RepositoryDao.listRepositories(context, subType.getId()).iterator();
                while (providerIterator.hasNext()) {
                    RepositoryEntry providerEntry = providerIterator.next();
                    // Entries with id 10000 are left out. Each link points to balance:<id>,
                    // followed by ", " while more entries remain and "." after the last; for
                    // example, providers A and B give "A, B."
                    if (!"10000".equals(providerEntry.getId())) {
                        body.append("<a href=\"balance:").append(providerEntry.getId()).append("\">").append(providerEntry.getName()).append("</a>")
                                .append(providerIterator.hasNext() ? ", " : ".");
                    }
                }
                // Each subgroup ends with a line break, plus a second one before the next
                // subgroup.
                body.append("<br>");
                if(subIterator.hasNext()){
                    body.append("<br>");
                }
            }

            if(iterator.hasNext()){
                body.append("<br>");
            }

        }

        return body.toString();
    }
}
