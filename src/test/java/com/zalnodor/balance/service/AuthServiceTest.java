/*
 * Checks social login against a MockWebServer. The API base URL goes into default shared
 * preferences and ANDROID_ID is set, then startLogin is called. The started intent is handed to an
 * AuthService built by Robolectric, whose onHandleIntent runs on the test thread. The request must
 * be a JSON POST to the Facebook third-party path under the base URL, and the user id in the reply
 * must be stored in AppSettings and mark the user as logged in.
 */
package com.zalnodor.balance.service;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zalnodor.balance.TestIsolation;
import com.zalnodor.balance.util.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Social login posts the network's token and the device id to the app's API and keeps the user id it answers. */
@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    /** The user id kept in AppSettings goes with the test. */
    @Rule
    public final TestIsolation isolation = new TestIsolation();

    @Test
    public void loginPostsTokenAndDeviceId() throws Exception {
        MockWebServer server = new MockWebServer();
        // The body is a JSON string, so u42 is expected without its quotes once stored.
        server.enqueue(new MockResponse().setBody("\"u42\""));
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // commit writes the URL synchronously, before the service reads it.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("apiBaseUrl", server.url("/api/").toString()).commit();
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

            AuthService.startLogin(context, "fb-token");
            // startLogin only starts the service; the shadow records the intent instead of running
            // it.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildIntentService(AuthService.class, started).create().get().onHandleIntent(started);

            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("/api/v1/auth/third_party/Facebook", request.getPath());
            assertEquals("{\"token\":\"fb-token\",\"deviceId\":\"a1b2c3\"}", request.getBody().readUtf8());
            assertEquals("u42", AppSettings.getInstance(context).getUserSNId());
            assertTrue(AppSettings.getInstance(context).isUserSNLoggedIn());
        } finally {
            // shutdown in finally frees the server's port even when an assertion fails.
            server.shutdown();
        }
    }
}
