/*
 * Checks the app's startup work on an empty database under TestIsolation. By the time the test
 * body runs, the repository is already filled from the bundled asset, and a provider can be
 * created for id 1010. There is also one sync account with at least one sync requested for the
 * BalanceProvider authority.
 */
package com.zalnodor.balance.core.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.zalnodor.balance.TestIsolation;
import com.zalnodor.balance.core.mobile.ShgsmMobileProvider;
import com.zalnodor.balance.core.repository.RepositoryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start on an empty database fills the repository from the asset and asks for a sync.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositorySyncTest {

    @Rule
    public final TestIsolation isolation = new TestIsolation();

    @Test
    public void startFillsRepositoryFromAssetAndRequestsSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(RepositorySync.isRepositoryFilled(context));
        // Id 1010 comes from the asset-filled repository and builds a ShgsmMobileProvider.
        assertTrue(RepositoryManager.createProvider(context, "1010", false) instanceof ShgsmMobileProvider);

        Account[] accounts = AccountManager.get(context).getAccountsByType("com.zalnodor.balance");
        assertEquals(1, accounts.length);
        // ShadowContentResolver counts sync requests per account and authority.
        assertTrue(ShadowContentResolver.getStatus(accounts[0], "com.zalnodor.balance.BalanceProvider").syncRequests > 0);
    }
}
