/*
 * Static helpers: a blocking HTTP GET that reports client errors and timeouts through RepoServer,
 * theme choice from a numeric setting where 1 means the light theme, adapter filling, the app
 * storage path and a main-thread check.
 */
package com.zalnodor.balance.core.util;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.repository.RepoServer;
import com.zalnodor.balance.util.AppContext;
import com.zalnodor.balance.util.AppSettings;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AppUtils {

    /**
     * Runs the GET synchronously on the calling thread with a new OkHttpClient and returns the
     * whole body as a string; other I/O failures pass through to the caller unchanged.
     */
    public static String fetchPage(String url) throws Exception {
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(url).get().build();
        try {
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            // Integer division puts every 400–499 status in this branch, e.g. 404/100 = 4; any
            // other status, including 5xx, falls through and its body is returned.
            if (response.code()/100 == 4) {
                new RepoServer(AppContext.getAppContext()).reportHttpError(url, response);
                throw new ImportException();
            }
            return response.body().string();
        } catch (java.net.SocketTimeoutException e) {
            // A timeout has no response to pass, so null is reported in its place.
            new RepoServer(AppContext.getAppContext()).reportHttpError(url, null);
            throw new ImportException();
        }
    }


    public static void addAllToAdapter(ArrayAdapter<? super String> adapter, String[] strings) {
        for (String s : strings)
            adapter.add(s);
    }

    public static int getThemeResource(String s, boolean noActionBar) {
        // Any number other than 1 selects the default theme pair; a string that is not a number
        // throws NumberFormatException.
        if (Integer.parseInt(s) != 1) {
            if (noActionBar)
                return R.style.AppTheme_NoActionBar;
            else
                return R.style.AppTheme;
        } else {
            if (noActionBar)
                return R.style.AppTheme_LightV2_NoActionBar;
            else
                return R.style.AppTheme_LightV2;
        }
    }

    public static boolean isLightTheme(Context ctx) {
        AppSettings appSettings = AppSettings.getInstance(ctx.getApplicationContext());
        return Integer.parseInt(appSettings.getApplicationTheme()) == 1;
    }

    /**
     * Provide first non null object among the first two args
     */
    public static <T> T firstNonNull(T... args) {
        for (int i=0; i<2; i++) {
            if (args[i] != null)
                return args[i];
        }
        return null;
    }

    public static String getAppStoragePath() {
        return Environment.getExternalStorageDirectory() + File.separator + "balance_by";
    }

    public static File getAppStorageDir() {
        return new File(getAppStoragePath());
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it does not count as the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

}
