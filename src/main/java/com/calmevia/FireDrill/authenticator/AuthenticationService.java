package com.calmevia.FireDrill.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the account authenticator to the system AccountManager.
 */
public class AuthenticationService extends Service {
    private Authenticator authenticator;
    private static final Object authenticatorLock = new Object();

    // Creates the authenticator once
    @Override
    public void onCreate() {
        // The lock is static, so onCreate runs one at a time across every instance of this
        // service.
        synchronized (authenticatorLock) {
            if (authenticator == null)
                authenticator = new Authenticator(this);
        }
    }

    // Teardown method. Currently a no-op method.
    @Override
    public void onDestroy() {
    }

    // On bind, return the authenticator
    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so authenticator is already set here.
        return authenticator.getIBinder();
    }
}
