/*
 * Keeps one sync helper per application and starts the sync service for the provider's account.
 * Instances are cached in a static map keyed by application context, so every activity or service
 * of the app shares one instance.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.content.Intent;

import com.calmevia.FireDrill.syncadapter.SyncService;

import java.util.HashMap;
import java.util.Map;

public class SyncManager {
	private static final Map<Context, SyncManager> sManagers = new HashMap<Context, SyncManager>();
	
    public static SyncManager getAppInstance(Context context) {
    	// Normalising to the application context gives every caller the same map key.
    	context = context.getApplicationContext();
    	SyncManager manager = sManagers.get(context);
    	
    	if(manager == null) {
    		manager = new SyncManager(context);
    		sManagers.put(context, manager);
    	}
    	
    	return manager;
    }
    
	private final Context mContext;
	private final GemstoneAccountProvider mAccountProvider;
	
	private SyncManager(Context context) {
		mContext = context;
		mAccountProvider = GemstoneAccountProvider.getAppInstance(mContext);
	}
	
	public void requestSync() {
			Intent intent = new Intent(mContext, SyncService.class);
			intent.putExtra("account", mAccountProvider.getAccount());
			mContext.startService(intent);
	}
}
