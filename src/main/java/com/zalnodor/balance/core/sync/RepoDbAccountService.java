/*
 * Bound service that gives the system an account authenticator for the app's account type. onBind
 * creates one Authenticator per service instance on first bind and returns its binder. addAccount
 * creates the account through AccountSync.createAccount, and getAccountRemovalAllowed refuses
 * removal. confirmCredentials and editProperties return null; the token, label, credential-update
 * and feature queries throw UnsupportedOperationException.
 */
package com.zalnodor.balance.core.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class RepoDbAccountService extends Service {
    private static final String logTag = RepoDbAccountService.class.getSimpleName();
    /**
     * Reused by every removal query; the only value ever put into it is KEY_BOOLEAN_RESULT set to
     * false.
     */
    private final Bundle resultBundle = new Bundle();
    private Authenticator authenticator;

    @Override
    public IBinder onBind(final Intent intent) {
        // Created lazily on the first bind; later binds reuse it, so every client gets the same
        // binder.
        if (this.authenticator == null) {
            this.authenticator = new Authenticator(this);
        }

        return this.authenticator.getIBinder();
    }

    private final class Authenticator extends AbstractAccountAuthenticator {
        public Authenticator(final Context context) {
            super(context);
        }

        @Override
        public final Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options)
                throws NetworkErrorException {
            // The account is created directly with the application context; the Bundle that
            // createAccount returns, including any error message, is not passed on, and the caller
            // always receives an empty Bundle.
            AccountSync.createAccount(getApplicationContext());

            return new Bundle();
        }

        @Override
        public final Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle bundle) throws NetworkErrorException {
            // A null result tells AccountManager that any answer would come through the response
            // object instead.
            return null;
        }

        @Override
        public final Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
            return null;
        }

        @Override
        public final Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle loginOptions) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public final String getAuthTokenLabel(final String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle loginOptions) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Bundle getAccountRemovalAllowed(final AccountAuthenticatorResponse response, final Account account) throws NetworkErrorException {
            Log.i(logTag, "getAccountRemovalAllowed");
            // A false KEY_BOOLEAN_RESULT tells AccountManager that the account may not be removed.
            resultBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return resultBundle;
        }
    }
}
