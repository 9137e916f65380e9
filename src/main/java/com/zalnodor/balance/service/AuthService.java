/*
 * Registers the user through the BalanceBy API using a social-network token passed in by
 * startLogin, on IntentService's worker thread. The device id and Retrofit API are created lazily
 * on the first intent and then reused while the service instance lives. A successful response body
 * is stored through AppSettings.loginSN, and network errors are only printed.
 */
package com.zalnodor.balance.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.zalnodor.balance.BalanceByApi;
import com.zalnodor.balance.model.SnRegisterRequestBody;
import com.zalnodor.balance.util.AppSettings;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthService extends IntentService {
    private static final String ACTION_LOGIN = "com.example.balance.service.AuthService.ACTION_LOGIN";
    private static final String SN_TOKEN = "SN_TOKEN";

    public static void startLogin(Context context, String token) {
        Intent intent = new Intent(context, AuthService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(SN_TOKEN, token);
        context.startService(intent);
    }

    private BalanceByApi api;
    private String deviceId;
    public AuthService() {
        super("AuthService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The ANDROID_ID is read once and cached in the field for later intents.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder().build();
            // The base URL comes from the "apiBaseUrl" shared preference and falls back to the
            // built-in default, so it can be changed without a rebuild.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("apiBaseUrl", "https://api.service.example/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
            api = retrofit.create(BalanceByApi.class);
        }
        if (intent == null) {
            // Setup runs before this check, so even a null intent leaves the client and device id
            // ready.
            return;
        }
        String snToken = intent.getStringExtra(SN_TOKEN);
        SnRegisterRequestBody body = new SnRegisterRequestBody(snToken, deviceId);
        // The call is synchronous, which is fine on the worker thread, and always names "Facebook"
        // as the network.
        Call<String> caller = api.registerViaSN("Facebook", body);
        Response<String> response = null;
        try {
            response = caller.execute();
            Log.d("AuthService", "onHandleIntent: responseBody: " + response.body());
            // The API answers with the user's id, which WebPayDialog sends for regular payments.
            if (response.isSuccessful()) {
                // A failed HTTP status is logged but not stored, so the user stays logged out.
                AppSettings.getInstance(this).loginSN(this, response.body());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
