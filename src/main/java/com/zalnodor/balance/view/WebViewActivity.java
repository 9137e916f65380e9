/*
 * Shows a web page in a WebView. onCreate takes the title and URL from the launch extras, enables
 * up navigation, then calls the overridable initWebView and loadUrl in that order, so loadUrl
 * receives a view that is already set up.
 */
package com.zalnodor.balance.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.zalnodor.balance.R;

import java.lang.reflect.Field;

public class WebViewActivity extends ThemedActionBarActivity {

    protected WebView webView;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        // Sets ViewConfiguration's private menu-key flag to false, so the device reports no
        // permanent menu key; any reflection failure is printed and ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = getIntent();
        if (intent.hasExtra("KEY_EXTRA_TITLE")) {
            setTitle(intent.getStringExtra("KEY_EXTRA_TITLE"));
        }
        if (intent.hasExtra("KEY_EXTRA_URL"))
            url = intent.getStringExtra("KEY_EXTRA_URL");

        ActionBar actionBar = getSupportActionBar();
        // Used without a null check, so the theme must provide a support action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        initWebView();
        loadUrl(webView);
    }

    protected void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    protected void loadUrl(WebView webview) {
        // A missing or empty URL leaves the view blank.
        if (!TextUtils.isEmpty(url))
            webview.loadUrl(url);
    }

}
