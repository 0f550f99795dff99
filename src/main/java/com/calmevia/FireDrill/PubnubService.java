/*
 * Background service that keeps a PubNub channel subscription for the signed-in user while the
 * device is online, and applies each incoming message to the content provider and the account.
 * Connectivity broadcasts drive checkConnectivity, which on reconnect pushes the account state
 * through onStateChanged. That method subscribes for the two authenticated states and unsubscribes
 * for any other. Each message is decoded and its top-level keys are dispatched to photo, album,
 * source-progress or user updates. onCreate registers the receiver, listener and provider client,
 * and onDestroy releases them.
 */
package com.calmevia.FireDrill;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.pubnub.Client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.InflaterInputStream;

public class PubnubService extends Service implements BaseAccountProvider.StateChangeListener, Client.ChannelListener {
	final static private String TAG = "PubnubService"; 
	private Client mPubnub;  
	GemstoneAccountProvider mAccountProvider;  
	/**
	 * The last account state acted on. It is compared on each callback, so a repeated callback
	 * with the same state does nothing.
	 */
	BaseAccountProvider.State mState;
	private GemstoneContentProvider mProvider;
    private ContentProviderClient mClient;
    private Client.Channel mCurrentChannel;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	        checkConnectivity();
		}
    };
    private ConnectivityManager mConnectivityManager;
    /**
     * Boxed so that null means connectivity has not been checked yet. onStateChanged ignores calls
     * until this is known and true.
     */
    private Boolean mConnected;
    
    @Override
	public void onCreate() {
		super.onCreate();
		mPubnub = new Client("YOUR_PUBNUB_SUBSCRIBE_KEY", true);
		mAccountProvider = GemstoneAccountProvider.getAppInstance(this);
		mAccountProvider.addStateChangeListener(this);
		
		mClient = getContentResolver().acquireContentProviderClient(
                "com.calmevia.FireDrill.provider.GemstoneContentProvider");
		// The provider's local instance, so its add methods can be called directly with the JSON
		// reader.
		mProvider = (GemstoneContentProvider) mClient.getLocalContentProvider();
		
		mConnectivityManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		Handler handler = new Handler();
		// Passing the Handler made on onCreate's thread makes the receiver run on that thread. The
		// return value is the last sticky connectivity broadcast, if there is one.
		Intent stickyIntent = registerReceiver(mBroadcastReceiver, filter, null, handler);
        
		// No sticky broadcast was delivered, so check connectivity directly
		if (stickyIntent == null) {
			handler.post(new Runnable() {
				public void run() {
					checkConnectivity();
				}
			});
		}
	}

    @Override
	public void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		mAccountProvider.removeStateChangeListener(this);
		unsubscribe();
		// Runs after unsubscribe, so the provider client is released only once this service is no
		// longer a channel listener.
		mClient.release();
		super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStateChanged(BaseAccountProvider provider) {
		// Account changes are ignored while offline; checkConnectivity replays the current state
		// when the connection comes back.
		if (mConnected == null || !mConnected)
			return;
		
		BaseAccountProvider.State state = provider.getState();
		
		if (state != mState) {
			mState = state;
			// Both authenticated states subscribe, and any other state unsubscribes.
			if (state == BaseAccountProvider.State.Authenticated || state == BaseAccountProvider.State.AuthenticatedTemporary) {
				subscribe();
			} else  {
				unsubscribe();
			}
		}
	}
	
	@Override
	public void onSourcesStateChanged(BaseAccountProvider provider) {
		// ignore
	}

	@Override
	public void onSourcesChanged(BaseAccountProvider provider) {
		// ignore
	}
    
    private void checkConnectivity() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        
        boolean connected = false;
        if (activeNetwork != null && activeNetwork.isConnected()) {
        	 connected = true;
        }

        // Acts only on a change. The first call always acts, because mConnected starts as null.
        if (mConnected == null || connected != mConnected) {
            mConnected = connected;
            if (mConnected) {
            	// Resetting mState to Invalid makes onStateChanged see a difference, so it
            	// resubscribes even if the state matches the one before the disconnect, unless the
            	// current state is Invalid itself.
            	mState = BaseAccountProvider.State.Invalid;
                onStateChanged(mAccountProvider);
            } else {
                unsubscribe();
            }
        }
    }
    
    private void subscribe() {
		// Drops any existing channel first, so at most one subscription is active.
		if (mCurrentChannel != null) {
			unsubscribe();
		}

		GemstoneAccount account = mAccountProvider.getAccount();     
		String userId = account != null ? account.getUserId() : null; 

		if (!TextUtils.isEmpty(userId)) {
			// For a prefix P and user id 42, this gives the channel "/P/42/0/user".
			String channel = String.format("/%s/%s/0/user", Constants.PUBNUB_CHANNEL_PREFIX, userId);  
			mCurrentChannel = mPubnub.subscribe(channel, this);
		} else {  
			Log.w(TAG, "Can not subscribe, account not found");  
		}
    }
	
	private void unsubscribe() {
		if (mCurrentChannel != null) {
			// The listener is cleared before unsubscribing, so the channel no longer points at
			// this service once it leaves.
			mCurrentChannel.setChannelListener(null);	
			mCurrentChannel.unsubscribe();
			mCurrentChannel = null;
		}
	}

	@Override
	public void onMessage(Client.Channel channel, Object message) {
		if (!(message instanceof String)) {
			Log.w(TAG,"not a string");
			return;			
		}
    	
		// Messages are base64-encoded, deflate-compressed JSON
		byte[] data = Base64.decode((String)message, Base64.DEFAULT);
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        // The payload is inflated lazily as parseMessage reads it, and corrupt compressed data
        // shows up there as an IOException.
        InputStream zis = new InflaterInputStream(is);
        
        parseMessage(zis);
    }

    private void parseMessage(InputStream is) {
        JsonReader reader = new JsonReader(new InputStreamReader(is));

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // Each known key hands the reader to a consumer that must read exactly that key's
                // value. Unknown keys are skipped so the remaining keys still get parsed.
                if (key.compareTo("photos") == 0) {
                	mProvider.addPhotos(reader);
                } else if (key.compareTo("group") == 0) {
                	mProvider.addAlbums(reader);
                } else if (key.compareTo("progress") == 0) {
                	// progress is an array of sources. Any entry for which fromJSON returns null
                	// is dropped without updating the account provider.
                	reader.beginArray();
                	while (reader.hasNext()) {
                		ConnectedSource source = ConnectedSource.fromJSON(reader);
                		if (source != null)
                			mAccountProvider.sourceUpdated(source);
                	}
                	reader.endArray();
                } else if (key.compareTo("user") == 0) {
                	GemstoneAccount account = mAccountProvider.getAccount();
                	reader.beginArray();
                	while (reader.hasNext()) {
                		account.updateFromJson(reader);
                	}
                	reader.endArray();
                } else {
                	Log.w(TAG, "got unknown key " + key);
                	reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	public void onAvailableSourcesChanged(BaseAccountProvider provider) {
		
	}
}
