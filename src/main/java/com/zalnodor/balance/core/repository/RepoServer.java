/*
 * Supplies the repository server's base URL and catalog URL, and reports HTTP error responses as a
 * metrics event. The base URL is read once, when an instance is built, so a changed preference
 * only affects instances built later; the shown callers build a new instance for each fetch.
 */
package com.zalnodor.balance.core.repository;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zalnodor.balance.util.AppContext;
import com.zalnodor.balance.util.AppSettings;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Response;

public final class RepoServer {

    private final AppSettings settings;
    private final String baseUrl;

    public RepoServer(Context context) {
        settings = AppSettings.getInstance(context);
        // The setting "repositoryUrl" points the app at another repository server.
        baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("repositoryUrl", "https://repo.example/balanceby/repo2/");
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final String getCatalogUrl() {
        return getBaseUrl() + "catalog.xml";
    }


    /**
     * Puts the URL, the status code and every response header into one event map. A header that
     * repeats a name, or is named "url" or "HttpCode", overwrites the earlier entry. After the
     * event is sent, enableServerOnClick is called with the application context.
     */
    @SuppressLint("ApplySharedPref")
    public final void reportHttpError(String url, Response response) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", url);
        // A null response leaves only the URL in the map.
        if (response != null) {
            params.put("HttpCode", response.code());
            Headers headers = response.headers();
            if (headers != null && headers.size() > 0) {
                for (int i = 0; i < headers.size(); i++) {
                    String name = headers.name(i);
                    String value = headers.value(i);
                    if (name != null && value != null) {
                        params.put(name, value);
                    }
                }
            }
        }
        YandexMetrica.reportEvent("4XX Http code. Switching to alternative URL", params);
        settings.enableServerOnClick(AppContext.getAppContext());
    }
}
