/*
 * Returns a binder chosen by the intent's action. The authenticator action gets a new
 * Authenticator's binder, and any other action gets the binder of the one WeatherSyncAdapter
 * shared by the process. The adapter is created lazily under a class lock, so binds running at the
 * same time cannot build two. It then lives in a static field for the rest of the process.
 */
package com.raltatia.ui.weather;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hands the system the weather sync adapter, and the authenticator of the account it syncs under.
 * The account only exists for syncing: it has no credentials, so every account request is
 * refused.
 */
public class WeatherSyncService extends Service {

    /**
     * Static, so every bind, across every instance of this service, returns the same adapter.
     */
    private static WeatherSyncAdapter sSyncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // Checked first, so binds for the authenticator never create the sync adapter.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return new Authenticator(this).getIBinder();
        }
        synchronized (WeatherSyncService.class) {
            if (sSyncAdapter == null) {
                // Built with the application context, since the adapter outlives any single
                // instance of this service.
                sSyncAdapter = new WeatherSyncAdapter(getApplicationContext());
            }
        }
        return sSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * addAccount and confirmCredentials return null, while the other methods throw. The sync
     * account itself is created with addAccountExplicitly, which does not call addAccount.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
