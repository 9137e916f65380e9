/*
 * Intercepts WebView navigation to balance: links and passes the rest of the link to
 * NewAccountActivity.startForProvider. Every other URL, and a null one, is left to the WebView to
 * load.
 */
package com.zalnodor.balance.activity;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnodor.balance.NewAccountActivity;

/**
 * Opens a provider's balance:&lt;id&gt; link in the account editor.
 */
public class ProvidersWebViewClient extends WebViewClient {

    private final Activity activity;

    public ProvidersWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("balance:")) {
            NewAccountActivity.startForProvider(activity, url.substring("balance:".length()));
            // Returning true stops the WebView from loading the link itself. Example: balance:abc
            // opens the editor with abc.
            return true;
        }
        return false;
    }
}
