/*
 * Hosts a single process-wide SyncAdapter and exposes it in two ways: onBind hands its binder to
 * the system sync framework, and onStartCommand runs a sync directly on a new thread for the
 * account given in the intent. Each SyncTask acquires the provider client, calls onPerformSync,
 * releases the client and stops the service with its own start id.
 */
package com.calmevia.FireDrill.syncadapter;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.IBinder;

public class SyncService extends Service {
    private static final Object syncAdapterLock = new Object();
    private static SyncAdapter syncAdapter = null;

    public static final String EXTRA_ACCOUNT = "account";

    @Override
    public void onCreate() {
        // The lock makes creation happen once even if onCreate runs again, and the adapter holds
        // the application context, which outlives this service instance.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    private class SyncTask extends Thread {
        private final int mStartId;
        private final Account mAccount;

        public SyncTask(int startId, Account account) {
            mStartId = startId;
            mAccount = account;
            setName(getClass().getSimpleName());
        }

        @Override
        public void run() {
            SyncResult result = new SyncResult();

            ContentProviderClient provider = getContentResolver().acquireContentProviderClient("com.calmevia.FireDrill.provider.GemstoneContentProvider");
            try {
                // Extras are passed as null. A run that finds another sync active waits for that
                // one to finish rather than syncing again.
                syncAdapter.onPerformSync(mAccount, null, "com.calmevia.FireDrill.provider.GemstoneContentProvider", provider, result);
            } finally {
                provider.release();
            }

            // stopSelf(int) stops the service only if mStartId is the most recent start id, so an
            // earlier task that finishes late does not end a later start.
            stopSelf(mStartId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an account starts no task, and the service stops at once.
        Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account != null) {
            new SyncTask(startId, account).start();
        } else {
            stopSelf(startId);
        }
        // Not sticky: if the process is killed, pending starts are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
