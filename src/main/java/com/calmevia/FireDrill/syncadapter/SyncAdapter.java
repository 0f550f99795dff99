/*
 * Runs account syncs for the app's content provider and lets at most one run at a time across all
 * adapter instances in the process. onPerformSync claims a static flag. The winner fetches an auth
 * token through AccountManager and passes it, with the SyncResult, to the provider's own sync
 * method, then clears the flag and wakes any waiters. A caller that loses the claim performs no
 * sync itself: it blocks until the running one finishes and then returns.
 */
package com.calmevia.FireDrill.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.calmevia.FireDrill.provider.Album;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    private final AccountManager mAccountManager;
    private final Context mContext;
    /**
     * Static, so the one-at-a-time rule spans every SyncAdapter instance; it also serves as the
     * monitor for wait and notifyAll.
     */
    private final static AtomicBoolean sSyncPending = new AtomicBoolean(false);

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if (!sSyncPending.compareAndSet(false, true)) {
            // Another sync is running; wait for it instead of starting a second one
            Log.i(TAG, "already pending, waiting for completion");
            synchronized (sSyncPending) {
                try {
                    // Looping on the flag guards against spurious wakeups, and wait releases the
                    // monitor so the finishing sync can enter and notify. An interrupt while
                    // waiting returns silently without any sync.
                    while (sSyncPending.get()) {
                        sSyncPending.wait();
                    }
                    Log.i(TAG, "Waiting done");
                } catch (InterruptedException e) {
                }
            }
        } else {
            try {
                performSyncImpl(account, extras, syncResult);
            } finally {
                // The flag is cleared before notifyAll, also when the sync throws, so woken
                // waiters see false and leave their loop.
                sSyncPending.set(false);
                synchronized (sSyncPending) {
                    sSyncPending.notifyAll();
                }
            }
        }
    }

    private void performSyncImpl(Account account, Bundle extras, SyncResult syncResult) {
        String authToken = null;
        try {
            // Blocks the sync thread until a token is available. Passing true asks AccountManager
            // to post a notification when the user must re-authenticate.
            authToken = mAccountManager.blockingGetAuthToken(account, "com.calmevia.Gemstone.accessToken", true);
        } catch (AuthenticatorException e) {
            Log.w(TAG, "Authentication failed");
            syncResult.stats.numAuthExceptions++;
        } catch (OperationCanceledException e) {
            Log.i(TAG, "Authentication cancelled");
            syncResult.stats.numAuthExceptions++;
        } catch (IOException e) {
            Log.i(TAG, "Network error");
            syncResult.stats.numIoExceptions++;
        }

        // After any of the three failures the token stays null, so the sync is skipped and only
        // the stats counters record why.
        if (authToken != null) {
            ContentResolver resolver = mContext.getContentResolver();
            ContentProviderClient client = resolver.acquireContentProviderClient(Album.Albums.CONTENT_URI);

            try {
                // The cast needs the provider to run in this process, since
                // getLocalContentProvider returns null otherwise. The finally block releases the
                // client even if sync throws.
                GemstoneContentProvider provider = (GemstoneContentProvider) client.getLocalContentProvider();
                provider.sync(authToken, syncResult);
            } finally {
                client.release();
            }
        }
    }
}
