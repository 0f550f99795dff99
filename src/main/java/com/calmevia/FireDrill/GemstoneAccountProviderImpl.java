/*
 * Keeps this device's one account for the service in step with the system account store and the
 * server. It reacts to account and connectivity changes, gets and caches an access token, and runs
 * sign-in, sign-out, account creation and source management over HTTP. Most public entry points
 * wrap their work in a FutureResultImpl posted to mHandler, so account work runs one task at a
 * time on that thread, and runRequest lets other threads block on a request executed there.
 * updateAccount is the hub: it resolves the account and its token, sets the provider state, then
 * refreshes sources and account info. Connected and available source lists are parsed while being
 * copied into files, so a later start can load the last copy before the network answers.
 */
package com.calmevia.FireDrill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.calmevia.FireDrill.authenticator.AuthenticatorActivity;
import com.calmevia.FireDrill.authenticator.EULA;
import com.calmevia.FireDrill.downloader.Downloader;
import com.calmevia.FireDrill.preferences.Sharing;
import com.calmevia.FireDrill.preferences.Source;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.uploader.UploaderService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as an account-change listener so the system store reports changes, and each burst of
 * reports collapses into one updateAccount run.
 */
public class GemstoneAccountProviderImpl extends GemstoneAccountProvider implements OnAccountsUpdateListener {
	/**
	 * Preference flag set to true after a successful sign-in and set back to false once
	 * cleanupAccount has wiped the account's data.
	 */
	private static final String ACCOUNT_NEEDS_CLEANUP = "accounts_needs_cleanup";
	private static final String TAG = "GemstoneAccountProvider";
	/**
	 * Reset to false whenever a temporary account is created, set to true by
	 * setTemporaryHasSignedEula, and read through temporaryHasSignedEula.
	 */
	private static final String TEMPORARY_HAS_SIGNED_EULA = "temporary_has_signed_eula";
	/**
	 * Prefix of the per-user connected-sources cache file; the full name is the prefix, an
	 * underscore and the user id, e.g. connected_sources_42 for user id 42.
	 */
	private static final String FILE_PREFIX_CONNECTED_SOURCES = "connected_sources";
	/**
	 * Fixed name of the available-sources cache file; unlike the connected-sources file, it does
	 * not vary by user.
	 */
	private static final String FILE_AVAILABLE_SOURCES = "available_sources";

	/**
	 * Basic credentials that identify the app rather than a user, Base64-encoded once with NO_WRAP
	 * so the header value stays on one line; sent on account-creation and token requests.
	 */
	private static final String APP_AUTH_HEADER = "Basic " + Base64.encodeToString(
	    "CLIENT_ID_PLACEHOLDER:CLIENT_SECRET_PLACEHOLDER".getBytes(), Base64.NO_WRAP);

	private final FDHttpClient mHttpClient;

	private final AccountManager mAccountManager;

	private final SharedPreferences mPreferences;
	
	/**
	 * Current account, or null when there is none; replaced by updateAccount,
	 * PromptCredentialsCallback and sign-out.
	 */
	private GemstoneAccount mAccount;

	/**
	 * Access token for mAccount; a non-null value is all that isAuthenticated checks, and a 401
	 * answer in runRequestInternal clears it.
	 */
	private String mToken;

	/**
	 * Non-null while a sources-state refresh is queued on mHandler, so repeated requests collapse
	 * into one.
	 */
	private Runnable mUpdateSourcesStateTask = null;
	
	// Use Boolean instead of boolean to pick up cases where android doesn't
	// notify us of an initial connected state.
	private Boolean mConnected = null;
	
	private static final String GEMSTONE_ACCOUNT_PREFERENCES = "gemstone_account_preferences";
	
	/**
	 * Non-null while an account update is queued, so a burst of account-change callbacks leads to
	 * a single updateAccount.
	 */
	private Runnable mUpdateAccountTask = null;

	/**
	 * Pending available-sources refresh; callers who ask while one is queued get that same future
	 * back.
	 */
	private FutureResultImpl mUpdateAvailableSourcesTask = null;

	/**
	 * Last parsed list of available sources; refilled in place by loadAvailableSources and copied
	 * out by getAvailableSources.
	 */
	private List<Source> mAvailableSources = new ArrayList<Source>();
	
	/**
	 * Sets up preferences and the HTTP client, queues the cache load, starts watching connectivity
	 * and registers with the account store. The receiver and the account listener both get
	 * mHandler, so their callbacks run on the same thread as the posted work.
	 */
	GemstoneAccountProviderImpl(Context context) {
		super(context);

		mPreferences = context.getSharedPreferences(GEMSTONE_ACCOUNT_PREFERENCES, Context.MODE_PRIVATE);
		mHttpClient = new FDHttpClient(context);

		// The cache load is queued rather than run here, so it happens on the handler thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadAvailableSourcesFromCache();				
			}
		});
	
		mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Register for connectivity changes
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	  // A non-null return is the last sticky connectivity broadcast, which the receiver is also
	  // handed on mHandler, so checkConnectivity runs either way.
	  Intent stickyIntent = mContext.registerReceiver(mBroadcastReceiver, filter, null, mHandler);

	  if (stickyIntent == null) {
	  	// We didn't get a sticky notification of connectivity, so check it
	  	// ourselves to make sure the callback fires at least once.
	  	mHandler.post(new Runnable() {
				@Override
				public void run() {
					checkConnectivity();
				}
			});
	  }
	  	  
		mAccountManager = AccountManager.get(mContext);		
		
		// Called immediately so we listen for changes to the system
		// object.
		mAccountManager.addOnAccountsUpdatedListener(this, mHandler, true);
	}
	
   /**
    * Used by checkConnectivity to read the active network; it is assigned in the constructor
    * before the receiver is registered.
    */
   private ConnectivityManager	mConnectivityManager;

   /**
    * Every connectivity broadcast triggers a check; checkConnectivity itself ignores a repeat of
    * the state it already knows.
    */
   private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
	      checkConnectivity();
      }
  };
     
	@Override
	public void onAccountsUpdated(Account[] accounts) {
  	// The task clears mUpdateAccountTask before it calls updateAccount, so a change that arrives
  	// during the update queues one more pass. Posting at the front of the queue lets the account
  	// state settle before other queued work reads it.
  	if (mUpdateAccountTask == null) {
  		mUpdateAccountTask = new Runnable() {
  			@Override
  			public void run() {
  				mUpdateAccountTask = null;  				
  				updateAccount();
  			}
  		};
  		mHandler.postAtFrontOfQueue(mUpdateAccountTask);
  	}
	}
	
	/**
	 * Resolves the account and its token in order: first the cached token, then a fresh one
	 * fetched with the stored password. With a token, it sets an authenticated state and starts
	 * the refreshes. Without one, a temporary account is replaced when online, and every other
	 * case ends in InvalidCredentials, Unauthenticated or UnauthenticatedDisconnected. The token
	 * request runs inline on the calling thread.
	 */
	private void updateAccount() {
		mAccount = GemstoneAccount.get(mContext);
		
		String token = null;
		if (mAccount != null) {
			// peekAuthToken only reads the cached token; it never prompts or contacts the server.
			token = mAccountManager.peekAuthToken(mAccount, "com.calmevia.Gemstone.accessToken");
			if (token == null) {
				// There's no token, but we have some other way of getting at one. Might as well try.
				final String password = mAccountManager.getPassword(mAccount);
				if (password != null) {
					// getTokenInternal reports failure by putting KEY_ERROR_CODE in the bundle
					// rather than by throwing, so the check below is the only error path.
					Bundle result = getTokenInternal(mAccount.getEmail(), password);
					if (!result.containsKey(AccountManager.KEY_ERROR_CODE)) {
						token = result.getString(AccountManager.KEY_AUTHTOKEN);	
					} else {
						// Clearing the stored password stops every later updateAccount from
						// retrying the same rejected password.
						if (result.getInt(AccountManager.KEY_ERROR_CODE) == ERROR_CODE_ACCESS_DENIED) {
							// The password's no good.
							mAccountManager.setPassword(mAccount, null);
						}
					}
				}
			}
		}
			
		// Now check the token, if we have it
		if (token != null) {															     
			// Storing the token lets the next updateAccount find it with peekAuthToken.
			mAccountManager.setAuthToken(mAccount, "com.calmevia.Gemstone.accessToken", token);
			mToken = token;
			// Runs synchronously, so the account details are refreshed before setState is called.
			updateAccountInfoInternal();
			if (mAccount.isTemporary()) {
				setState(State.AuthenticatedTemporary);
			} else {
				setState(State.Authenticated);
			}
																
			if (mSourcesState == SourcesState.Unknown) {
				// We don't have information about the sources from the server
				// yet, so load the copy cached on disk.
				loadSourcesFromCache();
			}
			// These steps only queue or request work: the sources refreshes are posted to
			// mHandler, and ensureFirstSync requests a sync at most once per account.
			updateSourcesState();
			updateAvailableSources();
			ensureFirstSync();
		} else if (mAccount != null && mAccount.isTemporary()) {
			// The token that's attached to our temporary account
			// is invalid. We'll need to create a new account. Offline the account and its data
			// are kept, and the connection's return runs this again.
			mToken = null;
																     
			// mAccount is set to null after delete so later code does not use the removed account;
			// createTemporaryAccount only queues its request, which runs after this pass ends.
			if (isConnected()) {
				mAccount.delete();
				mAccount = null;
				setState(State.Unauthenticated);
				createTemporaryAccount();
			} else {
				setState(State.UnauthenticatedDisconnected);						      
			}
		} else {
			// If we have an account but no token for it, the user
			// should authenticate again.
			if (mAccount != null) {
				mToken = null;
				setState(State.InvalidCredentials);
			} else {
				mToken = null;
				if (isConnected()) {
					setState(State.Unauthenticated);
				} else {
					setState(State.UnauthenticatedDisconnected);
				}
			}
		}
	}

	
	/**
	 * Acts only when the connected flag changes, or on the first check while mConnected is still
	 * null. For example, with two broadcasts that both report connected, the first sets mConnected
	 * to true and refreshes, and the second finds no change and returns. Going online while
	 * authenticated refreshes sources and account info, and any change while unauthenticated
	 * retries updateAccount.
	 */
	private void checkConnectivity() {
	  NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
	  // No active network counts as disconnected.
	  boolean connected = info != null && info.isConnected();
	  
	  if (mConnected == null || connected != mConnected) {
			mConnected = connected;  			
			
	  	if (mConnected) {
	  		if (mState == State.Authenticated || mState == State.AuthenticatedTemporary) {
					updateAvailableSources();
	  			updateAccountInfo();
	  			updateSourcesState();
	  		}
	  	}

			// Retry setting up the account while we're unauthenticated.
			if (mState == State.Unauthenticated || mState == State.UnauthenticatedDisconnected) {
	  		updateAccount();
	    }
	  }
	}
		
	/**
	 * Queues creation of a throwaway server account and returns its future at once; the result
	 * bundle is empty on success or carries KEY_ERROR_CODE.
	 */
	public FutureResult createTemporaryAccount() {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {

			@Override
			public Bundle call() {
				return createTemporaryAccountInternal();
			}
		});
		
		mHandler.post(result);
		
		return result;
	}
	
	/**
	 * Makes two app-authenticated calls in sequence: the server creates a user and returns a
	 * generated login and password, and these are exchanged for an access token. Both HTTP calls
	 * finish before any local account is created, and the local account is then filled from the
	 * user JSON and given the token.
	 */
	private Bundle createTemporaryAccountInternal() {
		String url = Constants.BASE_URL + "api/0/users/create";
		HttpPost post = new HttpPost(url);		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("app", "firedrill"));
		// The current EULA version is sent along with the new user.
		nameValuePairs.add(new BasicNameValuePair("eula_version", EULA.fetchVersion(mContext)));
		
		try { 		
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return resultForError(AccountManager.ERROR_CODE_BAD_ARGUMENTS);
		}
		
		try {
			HttpResponse response = runAppAuthenticatedRequest(post);
	
			int status_code = response.getStatusLine().getStatusCode();
			// A non-200 status is thrown as HttpResponseException, an IOException, so it takes the
			// same network-error path as a failed connection.
			if (status_code != HttpStatus.SC_OK) {
				post.abort();
				throw new HttpResponseException(status_code, "Error status code when creating an account");
			}
			
			String userString = EntityUtils.toString(response.getEntity());
			JSONObject user = new JSONObject(userString);
			
			final String login = user.getString("login");
			final String password = user.getString("password");

			post = buildTokenRequest(login, password);
			
			response = runAppAuthenticatedRequest(post);

			status_code = response.getStatusLine().getStatusCode();
			if (status_code != HttpStatus.SC_OK) {
				post.abort();
				throw new HttpResponseException(status_code, "Error status code when getting a token");
			}
			
			String tokenString = EntityUtils.toString(response.getEntity());
			JSONObject token = new JSONObject(tokenString);
			String accessToken = token.getString("access_token");
			
			// true, true: the account is marked temporary, and the local provider data and cached
			// sources are wiped before it is made.
			GemstoneAccount account = createNewAccount(login, password, true, true);
			
			account.updateFromJSON(user);

			mAccountManager.setAuthToken(account, "com.calmevia.Gemstone.accessToken", accessToken);
			
			// Resets the flag that temporaryHasSignedEula reads, for the account just created.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(TEMPORARY_HAS_SIGNED_EULA, false);
			editor.commit();			
		} catch (IOException e) {
			Log.w(TAG, "Failed to created temporary account: " + e.getMessage());
			e.printStackTrace();
			return resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);			
		} catch (JSONException e) {
			Log.w(TAG, "Invalid JSON: " + e.getMessage());			
			e.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);
		} catch (OperationCanceledException e) {
			Log.w(TAG, "Couldn't create local account: " + e.getMessage());			
			e.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_CANCELED);
		} catch (InterruptedException e) {
			e.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_CANCELED);
		}				

		// An empty bundle means success to callers that check KEY_ERROR_CODE.
		return new Bundle();
	}
	
	public void updateSourcesState() {
		updateSourcesState(0);
	}
	
	/**
	 * delay is in milliseconds. While a task is pending, a new request is dropped even if its
	 * delay differs, so a queued 5000 ms retry is not moved earlier by a call with delay 0.
	 */
	private void updateSourcesState(final int delay) {
		// Prevent multiple tasks from piling up.
		if (mUpdateSourcesStateTask == null) {
			mUpdateSourcesStateTask = new Runnable() {
				
				@Override
				public void run() {
					updateSourcesStateInternal();
				}
			};
			mHandler.postDelayed(mUpdateSourcesStateTask, delay);
		}
	}
	
	private void updateSourcesStateInternal() {
		// Cleared first so that code below, such as the 5000 ms retry, can queue the next run.
		mUpdateSourcesStateTask = null;
		
		// Don't bother; we're obviously not on the network.
		if (!isConnected()) {
			// Offline, it returns without scheduling a retry; checkConnectivity queues a new
			// refresh when the network returns while authenticated.
			return;
		}
		
		// GET of the user's connected accounts; the account array in the body becomes the source
		// list.
		String url = Constants.BASE_URL + "api/0/users/me/account/";
		HttpGet get = new HttpGet(url);
		InputStream input = null;
		try {
			HttpResponse response = runAuthenticatedRequest(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				get.abort();
				throw new HttpResponseException(statusCode, "Error code when getting list of sources");
			}
			
			HttpEntity entity = response.getEntity();
			
			input = entity.getContent();
		} catch (IOException e) {
			Log.w(TAG, "Failed to update sources state");
			e.printStackTrace();
		} catch (AuthenticationException e) {			
			Log.w(TAG, "Failed to update sources state: Auth error");
			e.printStackTrace();
			get.abort();
		} catch (InterruptedException e) {
			e.printStackTrace();
			get.abort();
		}
	
		if (input == null) {
			// We don't know why we didn't actually get input from the server.  At this point
			// we'll just try again in a little bit.
			updateSourcesState(5000);
		} else {
			// Copy the response to a cache file while parsing it.
			OutputStream output = null;
			File temp = null;
			

			// The user id in the name gives each user's list its own cache file.
			String filename = String.format("%s_%s", FILE_PREFIX_CONNECTED_SOURCES, mAccount.getUserId());
			try {
				File dir = mContext.getFilesDir();
				// Writing to a temp file and renaming it only after a full parse keeps a partial
				// response from replacing a good cache.
				temp = File.createTempFile(filename, null, dir);
				// openFileOutput takes a bare name in the same files directory, so it opens the
				// temp file just created.
				output = mContext.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
				// TeeInputStream copies every byte the parser reads into output, so the cache
				// holds exactly what was parsed.
				input = new TeeInputStream(input, output);		
			} catch (IOException e) {
				// If we cannot make the output file then we parse without
				// caching the response.
				output = null;
				e.printStackTrace();
			}

			try {
				JsonReader json = new JsonReader(new InputStreamReader(input));
				loadSources(json);
				
				if (output != null) {
					// rename the file
					File newFile = new File(mContext.getFilesDir(), filename);
					
					temp.renameTo(newFile);
					
					// Recording the name on the account lets loadSourcesFromCache find the file
					// after a restart.
					mAccount.setConnectedSourcesFile(filename);
				}				
			} catch (IOException e) {
				// We may have had an error during parsing, load, or input.
				// We don't know which it was.  Just try again a little later.
				updateSourcesState(5000);
			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
			}
		}
	}

	/**
	 * Reads the connected-sources file named on the account, if there is one. On a read or parse
	 * failure, the record is dropped and the file deleted so a bad copy is not read again. Needs
	 * mAccount to be non-null.
	 */
	private void loadSourcesFromCache() {
		String filename = mAccount.getConnectedSourcesFile();
		if (filename != null) {
			InputStream input = null;
			
			try {
				input = new BufferedInputStream(mContext.openFileInput(filename));
			} catch (FileNotFoundException e) {
				// It may have been pruned by the system or something. Our record of it being present
				// just evaporated.
				mAccount.setConnectedSourcesFile(null);
				return;
			} catch (IOException e) {
				mAccount.setConnectedSourcesFile(null);
				mContext.deleteFile(filename);
				return;
			}
			
			try {
				JsonReader json = new JsonReader(new InputStreamReader(input));
				loadSources(json);
				Log.i(TAG, "Successfully loaded " + mSources.size() + " connected sources from cache");
			} catch (FileNotFoundException e) {
				mAccount.setConnectedSourcesFile(null);
			} catch (IOException e) {
				// There was an error reading the file, or otherwise processing it.
				// Forget the cached copy.
				mAccount.setConnectedSourcesFile(null);
				mContext.deleteFile(filename);
			} finally {
				IOUtils.closeQuietly(input);				
			}
		}
	}
	
	/**
	 * Expects a top-level object and reads only its account array, parsing each element into a
	 * ConnectedSource keyed by id and skipping all other members. The LinkedHashMap keeps the
	 * server's order, and a repeated id keeps its first position but takes the later value.
	 */
	private void loadSources(final JsonReader json) throws IOException {
		LinkedHashMap<String, ConnectedSource> sources = new LinkedHashMap<String, ConnectedSource>();
		
		json.beginObject();
		while (json.hasNext()) {
			// compareTo returning 0 here is a plain exact match on the name.
			if (json.nextName().compareTo("account") == 0) { 
				json.beginArray();
				while (json.hasNext()) {
					ConnectedSource source = ConnectedSource.fromJSON(json);
					sources.put(source.id, source);
				}
				json.endArray();
			} else {
				json.skipValue();
			}
		}
		json.endObject();
		
		// The map is handed over only after the object has been read to its end, so a parse error
		// never passes on half a list.
		loadSources(sources);
	}
		
	/**
	 * After the base call records the state, this requests a sync once the state is known and no
	 * aggregation is running. It then turns the uploader on or off depending on whether an
	 * uploader source is set, reading the fields as the base call left them.
	 */
	@Override
	protected void setSourcesState(SourcesState sourcesState, boolean isAggregating, ConnectedSource uploaderSource) {	
		super.setSourcesState(sourcesState, isAggregating, uploaderSource);
		
		// Now for some app-specific functionality.
		if (mSourcesState != SourcesState.Unknown && !mIsAggregating) {
			SyncManager.getAppInstance(mContext).requestSync();	
		}
		
		setUploaderEnabled(mUploaderSource != null);	
	}
	
	/**
	 * Starts or stops the upload service and enables or disables the Sharing component to match;
	 * DONT_KILL_APP keeps the running app alive across the component change.
	 */
	private void setUploaderEnabled(boolean enabled) {		
		int setting;

		Intent uploaderService = new Intent(mContext, UploaderService.class);
		
		if (enabled) {
			mContext.startService(uploaderService);			
			setting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		} else {
			mContext.stopService(uploaderService);
			setting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		
		PackageManager packageMgr = mContext.getPackageManager();
		ComponentName receiver = new ComponentName(mContext, Sharing.class);		
		packageMgr.setComponentEnabledSetting(receiver, setting, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Builds an OAuth2 password-grant token request without an auth header; the caller adds one by
	 * choosing which run method sends it.
	 */
	private HttpPost buildTokenRequest(String username, String password) {
		String url = Constants.BASE_URL + "oauth2/access_token";

		HttpPost post = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();		
		}
		return post;
	}

	/**
	 * Runs the request on the calling thread. A 401 marks the token as bad: it is invalidated in
	 * the account store and cleared, and updateAccount is queued rather than run, so the caller
	 * gets this response first.
	 */
	private HttpResponse runRequestInternal(HttpUriRequest request)
	    throws ClientProtocolException, IOException {
		HttpResponse response = mHttpClient.execute(request);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			mAccountManager.invalidateAuthToken("com.calmevia.Gemstone", mToken);
			mToken = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateAccount();
				}
			});
		}

		return response;
	}

	/**
	 * Sends the request with the app's Basic credentials instead of a user token, for calls made
	 * before any user token exists.
	 */
	@Override
	public HttpResponse runAppAuthenticatedRequest(HttpUriRequest request)
	    throws ClientProtocolException, IOException, InterruptedException {
		request.setHeader("Authorization", APP_AUTH_HEADER);

		return runRequest(request);
	}

	/**
	 * Throws AuthenticationException before any network work when there is no token; otherwise it
	 * sends the token in a Bearer header.
	 */
	@Override
	public HttpResponse runAuthenticatedRequest(HttpUriRequest request)
	    throws ClientProtocolException,
	    IOException, AuthenticationException, InterruptedException {
		if (!isAuthenticated()) {
			throw new AuthenticationException("Woven token missing");
		}

		request.setHeader("Authorization", "Bearer " + mToken);

		return runRequest(request);
	}

	/**
	 * Makes every request execute on the handler thread. From any other thread, it posts a
	 * FutureTask and blocks in get until the task finishes. Exceptions thrown by the task are
	 * unwrapped, so callers see the original ClientProtocolException or IOException.
	 */
	@Override
	public HttpResponse runRequest(final HttpUriRequest request) throws ClientProtocolException, IOException,
	    InterruptedException {
		HttpResponse response;
		// On the handler thread, posting and waiting would block the thread on its own queue and
		// never return, so the request must run inline.
		if (Thread.currentThread().equals(mHandlerThread)) {
			// If the HTTP request was already made on the handler thread then
			// there's no need to post a Runnable and block.
			response = runRequestInternal(request);
		} else {
			FutureTask<HttpResponse> task = new FutureTask<HttpResponse>(new Callable<HttpResponse>() {
				@Override
				public HttpResponse call() throws ClientProtocolException, IOException, AuthenticationException {
					return runRequestInternal(request);
				}
			});
			mHandler.post(task);

			response = null;
			try {
				// get throws InterruptedException if this waiting thread is interrupted, and the
				// method passes it on to the caller.
				response = task.get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// Checked before IOException, its superclass, so it is rethrown as its own
				// declared type.
				if (cause instanceof ClientProtocolException) {
					throw (ClientProtocolException)cause;
				} else if (cause instanceof IOException) {
					throw (IOException)cause;
				}
			}
		}
		return response;
	}

	/**
	 * Cancels any queued sources refresh first so it cannot run against the deleted account, then
	 * deletes the account, cancels downloads and wipes local data. The token is cleared even when
	 * there was no account.
	 */
	private Bundle signOutInternal() {
		if (mAccount != null) {
			if (mUpdateSourcesStateTask != null) {
				mHandler.removeCallbacks(mUpdateSourcesStateTask);
				mUpdateSourcesStateTask = null;
			}
			
			mAccount.delete();		
			mAccount = null;
			
			Downloader.get().cancel();
			
			try {
				cleanupAccount();
			} catch (RuntimeException e) {
				// Failures while cleaning up are ignored.
			}
		}
				
		mToken = null;
		return new Bundle();
	}
	
	@Override
	public FutureResult signOut() {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {

			@Override
			public Bundle call() {
				return signOutInternal();
			}
		});
		
		mHandler.post(result);
		return result;		
	}

	@Override
	public AccountManagerFuture<Bundle> launchAuthenticatorActivity(Activity activity, AuthenticatorActivity.PageType pageType) {
		Bundle options = new Bundle();
		options.putInt("pageType", pageType.ordinal());
		AccountManagerFuture<Bundle> future = mAccountManager.addAccount("com.calmevia.Gemstone", "com.calmevia.Gemstone.accessToken",
		    null, options, activity, null, null);
		return future;
	}
	
	@Override
	public GemstoneAccount getAccount() {
		return mAccount;
	}
	
	@Override
	public String getToken() {
		return mToken;
	}

	@Override
	public boolean isAuthenticated() {
		// Authenticated means only that a token is held; the server may still reject it, which
		// runRequestInternal detects through a 401.
		return mToken != null;
	}

	/**
	 * This function should always be called in the context of
	 * the Handler's thread (mHandler) to make sure that we don't
	 * get multiple calls trashing our account.
	 */
	private GemstoneAccount createNewAccount(String login, String password, boolean isTemporary, boolean cleanupProvider) throws OperationCanceledException {
		// When a permanent account is being made and the stored one is marked temporary, the
		// current account is deleted first, with the listener removed meanwhile so the deletion
		// queues no update mid-change. Any account still present afterwards makes the call fail
		// with OperationCanceledException. cleanupProvider wipes local data before the new account
		// is created.
		Account[] accounts = mAccountManager.getAccountsByType("com.calmevia.Gemstone");		
		if (!isTemporary && accounts.length > 0 && 
				mAccountManager.getUserData(accounts[0], "key_is_temp_account") != null) {
			// There can be only one
			mAccountManager.removeOnAccountsUpdatedListener(this);
			try {
				// getResult blocks until the store has finished the removal, so the recount below
				// sees the change.
				mAccount.delete().getResult();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Registering again with true makes the store call onAccountsUpdated at once,
				// which queues updateAccount to pick up the final state.
				mAccountManager.addOnAccountsUpdatedListener(this, mHandler, true);
			}
				
			accounts = mAccountManager.getAccountsByType("com.calmevia.Gemstone");
		}
		
		if (accounts.length > 0) {
			Log.i(TAG, "Can not have more than one account");
			throw new OperationCanceledException();
		}
	
		// We may have an account already if the user was logged
		// out of an existing account.
		if (cleanupProvider) {
			cleanupAccount();
		}
	
		GemstoneAccount account = GemstoneAccount.create(mContext, login, password, isTemporary);
		// Marks the account as syncable for the content provider's authority and turns on
		// automatic sync for it.
		ContentResolver.setIsSyncable(account, "com.calmevia.FireDrill.provider.GemstoneContentProvider", 1);
		ContentResolver.setSyncAutomatically(account, "com.calmevia.FireDrill.provider.GemstoneContentProvider", true);	
		
		return account;
	}
	
	/**
	 * Get an auth token for the account.
	 * This method is synchronous and should only be called from
	 * the GemstoneAccountProvider.
	 */
	private Bundle getTokenInternal(String login, String password) {
		// Exchanges login and password for a token with one app-authenticated request and maps the
		// outcome to a bundle: on success KEY_AUTHTOKEN with the fixed account name and type,
		// otherwise resultForError. The body is parsed as JSON before the status is checked, so a
		// non-JSON body, even on an error status, gives ERROR_CODE_INVALID_RESPONSE. An errorCode
		// of 0 means success throughout.
		String authtoken = null;
		int errorCode = 0;
		int errorMessageRes = 0;
		HttpPost post = buildTokenRequest(login, password);
		try {
			HttpResponse response = runAppAuthenticatedRequest(post);

			int statusCode = response.getStatusLine().getStatusCode();
			String out = EntityUtils.toString(response.getEntity());
			
			JSONObject json = new JSONObject(out);
			// A 400 answer carries an OAuth error string. For example, temporarily_unavailable
			// gives ERROR_CODE_REMOTE_EXCEPTION, and any unlisted string falls to
			// ERROR_CODE_BAD_REQUEST.
			if (statusCode == HttpStatus.SC_BAD_REQUEST) {
				String error = json.getString("error");

				if (error.equals("access_denied")) {
					mAccountManager.invalidateAuthToken("com.calmevia.Gemstone", "com.calmevia.Gemstone.accessToken");
					errorCode = ERROR_CODE_ACCESS_DENIED;
					errorMessageRes = R.string.auth_error_access_denied;						
				} else if (error.equals("temporarily_unavailable")) {
					errorCode = AccountManager.ERROR_CODE_REMOTE_EXCEPTION;
					errorMessageRes = R.string.auth_error_temporarily_unavailable;
				} else if (error.equals("invalid_scope")) {
					errorCode = AccountManager.ERROR_CODE_BAD_REQUEST;
					errorMessageRes = R.string.auth_error_invalid_scope;
				} else {
					errorCode = AccountManager.ERROR_CODE_BAD_REQUEST;
					errorMessageRes = R.string.auth_error_temporarily_unavailable;
				}					
			} else if(statusCode == HttpStatus.SC_UNAUTHORIZED) {
				String error = json.getString("error");
				
				if (error.equals("unauthorized_client")) {
					errorCode = ERROR_CODE_UNAUTHORIZED_CLIENT;
					errorMessageRes = R.string.auth_error_unauthorized_client;
				} else {
					errorCode = ERROR_CODE_ACCESS_DENIED;
					errorMessageRes = R.string.auth_error_access_denied;
				}
			} else if (statusCode != HttpStatus.SC_OK) {
				errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
				errorMessageRes = R.string.auth_error_invalid_response;
			} else {
				// A 200 answer without access_token throws JSONException and becomes an
				// invalid-response error.
				authtoken = json.getString("access_token");
			}
		} catch (IOException e) {
			errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
			errorMessageRes = R.string.auth_error_network_error;
		} catch (JSONException e) {
			errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
			errorMessageRes = R.string.auth_error_invalid_response;					
		} catch (InterruptedException e) {
			post.abort();
			errorCode = AccountManager.ERROR_CODE_CANCELED;
			errorMessageRes = R.string.auth_error_temporarily_unavailable;						
		}
		
		Bundle result;
		
		if (errorCode != 0) {
			result = resultForError(errorCode, errorMessageRes);
		} else {
			result = new Bundle();
			
			result.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
			result.putString(AccountManager.KEY_ACCOUNT_NAME, mContext.getString(R.string.account_name));
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.calmevia.Gemstone");					 
		}
		
		return result;
	}
		
	@Override
	public FutureResult getToken(final String login, final String password) {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override 
			public Bundle call() {
				return getTokenInternal(login, password);
			}
		});

		mHandler.post(result);
		return result;
	}
	
	/**
	 * With a good token, this picks the account to hold it. An existing permanent account is
	 * updated in place with the new email and password, while no account or a temporary one leads
	 * to a fresh permanent account with local data wiped. The token is then stored and
	 * ACCOUNT_NEEDS_CLEANUP is set. On failure, the token bundle is returned unchanged.
	 */
	private Bundle signInTaskInternal(String login, String password) {			
		Bundle result = getTokenInternal(login, password);
		
		if (!result.containsKey(AccountManager.KEY_ERROR_CODE)) {			
			GemstoneAccount account = getAccount();
			if (account == null) {
				// We may have an account already, e.g. one that was
				// signed out from.
				account = GemstoneAccount.get(mContext);
			}

			if (account == null || account.isTemporary()) {
				try {
					// If we don't have a signed in account or our signed in account
					// is temporary then create a new account.
					account = createNewAccount(login, password, false, true);
				} catch (OperationCanceledException e) {	
					// The store still holds another account, so this is reported as
					// ERROR_CODE_ACCOUNT_EXISTS and no token is stored.
					result = resultForError(ERROR_CODE_ACCOUNT_EXISTS,
							R.string.auth_error_too_many_accounts);
					return result;
				}				
			} else {
				// Update the account
				if (!TextUtils.equals(account.getEmail(), login)) {
					// Sign-in with a different email.
					account.setEmail(login);
				}
				// The password is stored so updateAccount can fetch a new token with it later.
				mAccountManager.setPassword(account, password);				
			}
			
			// Stored where updateAccount's peekAuthToken will find it.
			mAccountManager.setAuthToken(account, "com.calmevia.Gemstone.accessToken", result.getString(AccountManager.KEY_AUTHTOKEN));

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(ACCOUNT_NEEDS_CLEANUP, true);
			editor.commit();
		}
		
		return result;
	}
	
	@Override
	public FutureResult signInTask(final String login, final String password) {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override 
			public Bundle call() {
				return signInTaskInternal(login, password);
			}
		});
		
		mHandler.post(result);
		return result;
	}
	
	/**
	 * Set the user's account info. One or more of the fields
	 * can be set.
	 * 
	 * This method only needs to be called on local task queue.
	 */
	private Bundle setUserAttributeTaskInternal(Bundle parameters) {		
		
		// Builds a form from only the keys present in parameters, mapping bundle keys to server
		// field names (key_email becomes new_email), and always adds app. Success means a 200
		// answer whose JSON has no errors member; the account is then updated from that JSON.
		Bundle result = new Bundle();
		String url = Constants.BASE_URL + "api/0/users/me";
		int errorCode = 0;
		// This message is used for error codes set without one of their own, such as a non-200
		// status or a cancelled request.
		int errorMessageRes = R.string.auth_error_temporarily_unavailable;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		if (parameters.containsKey("key_username")) {
			final String login = parameters.getString("key_username");
			nameValuePairs.add(new BasicNameValuePair("login", login));
		}

		if (parameters.containsKey("key_email")) {
			final String email = parameters.getString("key_email");
			nameValuePairs.add(new BasicNameValuePair("new_email", email));
		}
		
		if (parameters.containsKey("key_name")) {
			final String name = parameters.getString("key_name");
			nameValuePairs.add(new BasicNameValuePair("name", name));
		}
		
		if (parameters.containsKey("password")) {
			final String password = parameters.getString("password");
			nameValuePairs.add(new BasicNameValuePair("password", password));				
		}
		
		if (parameters.containsKey("key_current_password")) {
			final String currentPassword = parameters.getString("key_current_password");
			nameValuePairs.add(new BasicNameValuePair("current_password", currentPassword));
		}

		if (parameters.containsKey("key_eula_version")) {
			// The EULA version is read as an int and sent as its decimal text.
			final int version = parameters.getInt("key_eula_version");
			nameValuePairs.add(new BasicNameValuePair("eula_version", String.valueOf(version)));
		}
		
		nameValuePairs.add(new BasicNameValuePair("app", "firedrill"));

		HttpPost post = new HttpPost(url);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_BAD_ARGUMENTS);			
		}
		
		try {
			HttpResponse response = runAuthenticatedRequest(post);
			int status = response.getStatusLine().getStatusCode();

			// Every non-200 status is reported as ERROR_CODE_BAD_REQUEST with the default message.
			if (status != HttpStatus.SC_OK) {
				post.abort();
				errorCode = AccountManager.ERROR_CODE_BAD_REQUEST;
			} else {									
				String out = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(out);
				
				if (json.has("errors")) {
					final JSONArray errors = json.getJSONArray("errors");
					
					ArrayList<String> errorList = new ArrayList<String>(errors.length());
					for (int i = 0; i < errors.length(); ++i) {
						errorList.add(errors.getString(i));
					}
					
					// When several errors come back, the first match in this order wins; for
					// example, email_address_taken together with invalid_password gives
					// ERROR_CODE_ACCOUNT_EXISTS.
					if (errorList.indexOf("email_address_taken") != -1) {
						errorCode = ERROR_CODE_ACCOUNT_EXISTS;
						errorMessageRes = R.string.auth_error_account_exists;							
					} else if (errorList.indexOf("invalid_email_address") != -1) {
						errorCode = ERROR_CODE_INVALID_EMAIL;
						errorMessageRes = R.string.login_activity_invalid_email;							
					} else if (errorList.indexOf("invalid_password") != -1) {
						// They changed their password since we last attempted to connect.
						errorCode = ERROR_CODE_ACCESS_DENIED;
						errorMessageRes = R.string.auth_error_access_denied;
					} else {
						errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
						errorMessageRes = R.string.auth_error_invalid_response;
					}
				} else {
					// Fields returned by the server overwrite the local account's copies.
					mAccount.updateFromJSON(json);						
					// The answer carries no password, so a changed one is kept on the device here.
					if (parameters.containsKey("password")) {
						mAccountManager.setPassword(mAccount, parameters.getString("password"));
					}
				}
			}
		} catch (JSONException e) {
			post.abort();
			errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
			errorMessageRes = R.string.auth_error_invalid_response;
		} catch (AuthenticationException e) {
			post.abort();
			errorCode = ERROR_CODE_ACCESS_DENIED;
			errorMessageRes = R.string.auth_error_access_denied;
		} catch (IOException e) {
			errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
			errorMessageRes = R.string.auth_error_network_error;
		} catch (InterruptedException e) {
			e.printStackTrace();
			post.abort();
			errorCode = AccountManager.ERROR_CODE_CANCELED;						
		}

		// Otherwise result stays the empty bundle, which means success.
		if (errorCode != 0) {
			result = resultForError(errorCode, errorMessageRes);
		}
		
		return result;
	}

	@Override
	public FutureResult setUserAttributeTask(final Bundle parameters) {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override 
			public Bundle call() {
				return setUserAttributeTaskInternal(parameters);
			}
		});
		
		mHandler.post(result);
		return result;
	}
	
	/**
	 * Turns a temporary account into a permanent one. The server user gets the given name and
	 * email and a new password, proven with the stored old password, and then a permanent local
	 * account is created for the same credentials. This is allowed only in AuthenticatedTemporary
	 * with a stored password; otherwise the future yields ERROR_CODE_BAD_ARGUMENTS.
	 */
	@Override
	public FutureResult switchToRealAccount(final String name, final String email, final String password) {				
		FutureResultImpl result;
		// Read on the calling thread before anything is queued, so the check below uses the state
		// at the time of the call.
		final String oldPassword = mAccount == null ? null : mAccountManager.getPassword(mAccount);
		
		if (getState() == BaseAccountProvider.State.AuthenticatedTemporary && oldPassword != null) {
			Bundle parameters = new Bundle();

			parameters.putString("key_name", name);
			// The email is used as the username too.
			parameters.putString("key_username", email);
			parameters.putString("key_email", email);
			parameters.putString("key_current_password", oldPassword);
			parameters.putString("password", password);

			// The attribute update is queued first, and the follow-up task is posted after it.
			final FutureResult setUserAttributeResult = setUserAttributeTask(parameters);
			result = new FutureResultImpl(new Callable<Bundle>() {
				@Override
				public Bundle call() {
					// Blocks on the earlier task; mHandler runs posted tasks in order, so that
					// task has finished before this one starts and the wait returns at once.
					Bundle result = setUserAttributeResult.getResult();
					
					int errorCode = setUserAttributeResult.getErrorCode();
					if (errorCode == 0) {
						// Add the new account with the temporary flag disabled.
						try {
							// false, false: the account is permanent and local data is kept;
							// createNewAccount removes the temporary account first when the store
							// marks it as temporary.
							createNewAccount(email, password, false, false);
						} catch (OperationCanceledException e) {
							// Another account is still present.
							result = resultForError(ERROR_CODE_ACCOUNT_EXISTS,
									R.string.auth_error_too_many_accounts);
							return result;
						}				
					}
										
					return result;
				}				
			});
			mHandler.post(result);
		} else {
			// Someone called this and we're not temporary or (oddly) don't have
			// our password.
			Log.w(TAG, "switchToRealAccount called in invalid state " + getState().name());
			// Even the error is delivered through a queued task, so callers always get their
			// answer from the handler thread.
			result = new FutureResultImpl(new Callable<Bundle>() {
		
				@Override
				public Bundle call() {					
					return resultForError(AccountManager.ERROR_CODE_BAD_ARGUMENTS);
				}
			});
			mHandler.post(result);
		}
				
		return result;
	}

	/**
	 * This call works when we're not authenticated.
	 */
	private Bundle createAccountInternal(final String login, final String password, final String name) {
		String encodedLogin = URLEncoder.encode(login);		
		String url = String.format("%s/api/0/users/%s/create", Constants.BASE_URL, encodedLogin);
		HttpPost post = new HttpPost(url);		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("app", "firedrill"));
		nameValuePairs.add(new BasicNameValuePair("eula_version", EULA.fetchVersion(mContext)));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_BAD_ARGUMENTS);			
		}
		
		HttpResponse response;
		try {
			response = runAppAuthenticatedRequest(post);
			// HttpResponseException is a ClientProtocolException, so a non-200 status is reported
			// as ERROR_CODE_BAD_REQUEST rather than as a network error.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Failed to create an account");
			}
		} catch (ClientProtocolException e) {
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_BAD_REQUEST);
		} catch (IOException e) {
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);
		} catch (InterruptedException e) {
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_CANCELED);
		}

		String responseStr;
		JSONObject json;
		try {
			responseStr = EntityUtils.toString(response.getEntity());
			json = new JSONObject(responseStr);
			// A 200 body can still hold an error member, which is mapped to an error code here.
			if (json.has("error")) {
				final String error = json.getString("error");
				if (TextUtils.equals(error, "account_exists")) {					
					return resultForError(ERROR_CODE_ACCOUNT_EXISTS, R.string.auth_error_account_exists);
				} else if (TextUtils.equals(error, "invalid_email")) {
					return resultForError(ERROR_CODE_INVALID_EMAIL, R.string.login_activity_invalid_email);
				} else {
					return resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);
				}
			} else {
				// It looks like we'll have an account.
				final GemstoneAccount account = GemstoneAccount.create(mContext, login, password, false);
				account.updateFromJSON(json);				
			}
		} catch (ParseException e) {
			return resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);			
		} catch (IOException e) {
			return resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);			
		} catch (JSONException e) {
			return resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);			
		}
		
		return new Bundle();
	}
	
	@Override
	public FutureResult createAccount(final String login, final String password, final String name) {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override 
			public Bundle call() {
				return createAccountInternal(login, password, name);
			}
		});
		
		mHandler.post(result);
		return result;		
	}

	/**
	 * Asks the server to send an email of emailType to email for the signed-in user. The request
	 * is aborted in finally on every path, after any body has been read.
	 */
	private Bundle sendEmailInternal(final String email, final String emailType) {
		final String url = String.format("%s/api/0/users/me/email", Constants.BASE_URL);
		HttpPost post = new HttpPost(url);		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("app", "firedrill"));
		nameValuePairs.add(new BasicNameValuePair("type", emailType));
		nameValuePairs.add(new BasicNameValuePair("destination_email", email));

		Bundle result;
		
		try {
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_BAD_ARGUMENTS);			
		}
		
		HttpResponse response;
		try {
			response = runAuthenticatedRequest(post);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Failed to send email");
			}
						
			final String responseStr = EntityUtils.toString(response.getEntity());
			JSONObject json = new JSONObject(responseStr);
			if (json.has("error")) {
				final String error = json.getString("error");
					
				if (TextUtils.equals(error, "invalid_email")) {
					result = resultForError(ERROR_CODE_INVALID_EMAIL, R.string.login_activity_invalid_email);
				} else {
					result = resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);
				}
			} else {
				result = new Bundle();
			}
		} catch (ClientProtocolException e) {
			result = resultForError(AccountManager.ERROR_CODE_BAD_REQUEST);
		} catch (IOException e) {
			result = resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);
		} catch (InterruptedException e) {
			result = resultForError(AccountManager.ERROR_CODE_CANCELED);
		} catch (AuthenticationException e) {
			result = resultForError(ERROR_CODE_ACCESS_DENIED);
		} catch (JSONException e) {
			result = resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);
		} finally {
			// By this point the body has already been read into responseStr, so aborting loses
			// nothing.
			post.abort();
		}
		
		return result;
	}
	
	@Override
	public FutureResult sendEmail(final String email, final String emailType) {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override 
			public Bundle call() {
				return sendEmailInternal(email, emailType);
			}
		});
		
		mHandler.post(result);
		return result;		
	}

	@Override
	public void updateAccountInfo() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateAccountInfoInternal();
			}
		});
	}
	
	// Should only ever be run on the handler thread
	private void updateAccountInfoInternal() {
		if (!isConnected()) {
			return;
		}
		
		String url = Constants.BASE_URL + "api/0/users/me";
		HttpGet get = new HttpGet(url);
		
		InputStream in = null;
		try {
			HttpResponse response = runAuthenticatedRequest(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				get.abort();
				Log.e(TAG, "Couldn't read user info: " + response.getStatusLine().toString());
				return;
			}
			
			HttpEntity entity = response.getEntity();
			in = new BufferedInputStream(entity.getContent());
			JsonReader reader = new JsonReader(new InputStreamReader(in));
			// The account reads its fields straight from the stream instead of buffering the whole
			// body as a string first.
			mAccount.updateFromJson(reader);
		} catch (IOException e) {
			Log.e(TAG, "Couldn't get token");
		} catch (AuthenticationException e) {
			e.printStackTrace();
			get.abort();
		} catch (InterruptedException e) {
			e.printStackTrace();
			get.abort();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// A failed close doesn't mean the update failed.
				}
			}
		}
	}
	
	@Override
	public String errorDescription(int errorCode) {
		String errorCodeStr;

		switch(errorCode) {
			// Some standard AccountManager errors
			case AccountManager.ERROR_CODE_BAD_REQUEST:
				errorCodeStr = "bad_request";
				break;
			case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
				errorCodeStr = "bad_arguments";
				break;
			case AccountManager.ERROR_CODE_CANCELED:
				errorCodeStr = "canceled";
				break;		
			case AccountManager.ERROR_CODE_INVALID_RESPONSE:
				errorCodeStr = "invalid_response";
				break;
			case AccountManager.ERROR_CODE_NETWORK_ERROR:
				errorCodeStr = "network_error";
				break;
			case AccountManager.ERROR_CODE_REMOTE_EXCEPTION:
				errorCodeStr = "remote_exception";
				break;
			case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
				errorCodeStr = "unsupported_operation";
				break;
			
			// Custom errors
			case ERROR_CODE_ACCOUNT_EXISTS:
				errorCodeStr = "account_exists";
				break;
			case ERROR_CODE_ACCESS_DENIED:
				errorCodeStr = "access_denied";
				break;
			case ERROR_CODE_INVALID_EMAIL:
				errorCodeStr = "invalid_email";
				break;
			case ERROR_CODE_UNAUTHORIZED_CLIENT:
				errorCodeStr = "unauthorized_client";
				break;
			default:
				errorCodeStr = "unknown";
				break;
		}
		
		return errorCodeStr;
	}

	/**
	 * Posts a ping with push=1. On a 200 JSON answer, it returns key_signed_eula_version, or -1
	 * when the field is missing, plus key_aggregation_errors when that array is present. Failures
	 * in the request keep their own messages, while a bad status or unreadable body gives
	 * ERROR_CODE_BAD_REQUEST.
	 */
	private Bundle pingServerInternal() {
		Bundle result = new Bundle();
		int errorCode = 0;
		int errorMessageRes = 0;
		
		String url = Constants.BASE_URL + "api/0/users/me/ping?push=1";
		HttpPost post = new HttpPost(url);
		
		HttpResponse response = null;
		
		try {
			response = runAuthenticatedRequest(post);
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;							
			errorMessageRes = R.string.auth_error_temporarily_unavailable;
		} catch (AuthenticationException e) {
			post.abort();
			errorCode = ERROR_CODE_ACCESS_DENIED;
			errorMessageRes = R.string.auth_error_access_denied;
		} catch (InterruptedException e) {
			e.printStackTrace();
			post.abort();
			errorCode = AccountManager.ERROR_CODE_CANCELED;
			errorMessageRes = R.string.auth_error_temporarily_unavailable;
		}
		
		if (errorCode != 0) {
			result = resultForError(errorCode, errorMessageRes);
		} else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {  			
  		post.abort();
  		result = resultForError(AccountManager.ERROR_CODE_BAD_REQUEST);
  	} else {
  		JSONObject json;
  		try {
	  		final String jsonString = EntityUtils.toString(response.getEntity());				
				json = new JSONObject(jsonString);
  		} catch (IOException e2) {
  			result = resultForError(AccountManager.ERROR_CODE_BAD_REQUEST);
  			return result;
  		} catch (JSONException e2) {
  			result = resultForError(AccountManager.ERROR_CODE_BAD_REQUEST);
  			return result;
  		}
    
  		int signedEulaVersion;
  		try {
  			// A value that is present but not numeric also ends up as -1.
  			signedEulaVersion = json.getInt("eula_version");
  		} catch (JSONException e) {
  			// We might not have a value; set -1 to represent this.
  			signedEulaVersion = -1;
  		}  		
  		result.putInt("key_signed_eula_version", signedEulaVersion);

  		try {
  			ArrayList<String> aggregationErrors;
  			
  			final JSONArray errors = json.getJSONArray("aggregation_errors");
					
  			aggregationErrors = new ArrayList<String>(errors.length());
  			for (int i = 0; i < errors.length(); ++i) {
  				aggregationErrors.add(errors.getString(i));
  			}				
  			
  			// The key is left out when the array is absent, while an empty array gives an empty
  			// list, so callers can tell the two apart.
  			result.putStringArrayList("key_aggregation_errors", aggregationErrors);
  		} catch (JSONException e) {
  			// No aggregation errors reported.
  		}  		
		}
		
		return result;
	}
	
	@Override
  public FutureResult pingServer() {
   	FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
  		@Override
  		public Bundle call() {
  			return pingServerInternal();
  		}
  	});

 		mHandler.post(result);
 		return result;
  }
	
	/**
	 * Wipe the cached sources, the content provider and the
	 * account-specific settings.
	 */
	private void cleanupAccount() {
		// Clear the source manifest
		resetSources();
		// Clear out the content provider
		final ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient("com.calmevia.FireDrill.provider.GemstoneContentProvider");
		GemstoneContentProvider provider;
		try {
			// getLocalContentProvider returns the provider object only when it runs in this
			// process, which the cast relies on.
			provider = (GemstoneContentProvider)client.getLocalContentProvider();
			provider.reset();
		} finally {
			// Releasing in finally returns the client even if reset throws.
			client.release();
		}
		
		// Setting ACCOUNT_NEEDS_CLEANUP to false records that the wipe has been done.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(ACCOUNT_NEEDS_CLEANUP, false);
		editor.commit();
		
		// Reset all the account-specific settings
		final SharedPreferences statePrefs = mContext.getSharedPreferences("state_prefs", Context.MODE_PRIVATE);
		// clear removes every key in state_prefs, not only known ones.
		editor = statePrefs.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Receives the result of prompting the user for credentials, stores
	 * the new token and password and completes with that result.
	 */
	private class PromptCredentialsCallback extends FutureResultImpl implements AccountManagerCallback<Bundle> {
		
		/**
		 * Called by the account store on mHandler when getAuthToken finishes. Exceptions from the
		 * store's future become error bundles, and a success bundle is used to store the token and
		 * password on the right account.
		 */
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			// This object is not posted as a task, so the set calls below are the only way it
			// completes; without them, getResult would block forever.
			Bundle result = null;
			try {
				result = future.getResult();							
			} catch (OperationCanceledException e) {
				e.printStackTrace();
				result = resultForError(AccountManager.ERROR_CODE_CANCELED);
			} catch (AuthenticatorException e) {
				e.printStackTrace();
				result = resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);
			} catch (IOException e) {
				e.printStackTrace();
				result = resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);
			}	
		
			// getInt returns 0 for a missing key, so a bundle with no error code passes as
			// success.
			if (result != null && result.getInt(AccountManager.KEY_ERROR_CODE) == 0) {
				String email = result.getString(AccountManager.KEY_ACCOUNT_NAME);
				String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
				String password = result.getString(AccountManager.KEY_PASSWORD);
				// Only the sign-in screen answers with the typed email and a password; a token
				// fetched with the stored password names the fixed account, which stays.
				if (password == null) {
					email = mAccount.getEmail();
					password = mAccountManager.getPassword(mAccount);
				}
				
				if (!email.equals(mAccount.getEmail())) {
					// The user logged in with a different email address
					// than we had stored, so replace the account.
					try {
						// Waits for the old account to be removed so that createNewAccount does
						// not find it and refuse.
						mAccount.delete().getResult();
					} catch (OperationCanceledException e) {
						e.printStackTrace();
					} catch (AuthenticatorException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						// true wipes the local data that belonged to the previous email.
						mAccount = createNewAccount(email, password, false, true);
						mToken = authToken;
					} catch (OperationCanceledException e) {	
						Log.i(TAG, "OperationCanceledException ");
						mAccount = null;
						mToken = null;												
						// On refusal, the token is dropped along with the account, so no token is
						// held without an account.
						result = resultForError(AccountManager.ERROR_CODE_CANCELED,
								R.string.auth_error_too_many_accounts);
						set(result);
						return;						
					}				
				}
				
				// Stored whether or not the account was replaced, so the cached token and password
				// match the credentials just accepted.
				mAccountManager.setAuthToken(mAccount, "com.calmevia.Gemstone.accessToken", authToken);
				mAccountManager.setPassword(mAccount, password);
			}
			
			set(result);
		}
	}

	@Override
	public FutureResult promptCredentials(Activity activity) {
		// The callback doubles as the returned future: the account store calls it on mHandler, and
		// it completes itself with set.
		PromptCredentialsCallback result = new PromptCredentialsCallback();

		mAccountManager.getAuthToken(mAccount, "com.calmevia.Gemstone.accessToken", null, activity, result, mHandler);
		
		return result;
	}
	
	@Override
	public FutureResult createUploaderSource() {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override
			public Bundle call() {
				return createUploaderSourceInternal();
			}
		});
		
		mHandler.post(result);
		return result;
	}
	
	// This should only be called from the handler thread.
	private Bundle createUploaderSourceInternal() {
		String url = Constants.BASE_URL + "api/0/users/me/account/";
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		
		params.add(new BasicNameValuePair("rid", ConnectedSource.getUploaderRid(mContext)));
		params.add(new BasicNameValuePair("login", Build.MODEL));
		params.add(new BasicNameValuePair("type", "android"));
		
		Bundle result;
		
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_BAD_ARGUMENTS);
		}
		
		try {
			HttpResponse response = runAuthenticatedRequest(post);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "Couldn't read account info: " + response.getStatusLine().toString());
				post.abort();
				return resultForError(AccountManager.ERROR_CODE_INVALID_RESPONSE);
			}						
			final String jsonResponse = EntityUtils.toString(response.getEntity());
			JsonReader reader = new JsonReader(new StringReader(jsonResponse));
			final ConnectedSource source = ConnectedSource.fromJSON(reader);
			sourceUpdated(source);
			Log.i(TAG, "Successfully created uploader account");
			
		} catch (IOException e) {
			Log.e(TAG, "Couldn't get account id");
			return resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);
		} catch (AuthenticationException e) {
			post.abort();
			return resultForError(ERROR_CODE_ACCESS_DENIED);
		} catch (InterruptedException e) {
			e.printStackTrace();
			post.abort();
			return resultForError(AccountManager.ERROR_CODE_CANCELED);
		}
		
		result = new Bundle();
		// Reads mUploaderSource as sourceUpdated left it.
		result.putString("key_uploader_source_id", mUploaderSource.id);
		
		return result;
	}
	
	@Override
	public FutureResult deleteSource(final String sourceId) {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override
			public Bundle call() {
				return deleteSourceInternal(sourceId);
			}
		});

		mHandler.post(result);
		return result;
	}
	
	// This should only ever be called from the handler thread
	private Bundle deleteSourceInternal(String sourceId) {
		String url = Constants.BASE_URL + "api/0/users/me/account/" + sourceId;
		HttpDelete delete = new HttpDelete(url);

		try {
			HttpResponse response = runAuthenticatedRequest(delete);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				Log.w(TAG, "Delete source error: " + status.toString());
				delete.abort();
				throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
			}
			// The answer's body is not read; aborting hands the connection back to the pool.
			delete.abort();
		} catch (IOException e) {
			Log.w(TAG, "Delete source error: " + e.getMessage());
			e.printStackTrace();
			return resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);
		} catch (AuthenticationException e) {
			Log.e(TAG, "Can't delete the source, authentication failed");
			delete.abort();
			return resultForError(ERROR_CODE_ACCESS_DENIED);
		} catch (InterruptedException e) {
			Log.e(TAG, "Delete aborted");
			delete.abort();
			return resultForError(AccountManager.ERROR_CODE_CANCELED);
		}

		// If we succeeded, refresh the sources state.
		updateSourcesState();
		
		return new Bundle();
	}

	@Override
	public FutureResult deleteAccount() {
		FutureResultImpl result = new FutureResultImpl(new Callable<Bundle>() {
			@Override
			public Bundle call() {
				return deleteAccountInternal();
			}
		});

		mHandler.post(result);
		return result;
	}

	// This should only ever be called from the handler thread.
	private Bundle deleteAccountInternal() {
		String url = Constants.BASE_URL + "api/0/users/me";
		HttpDelete delete = new HttpDelete(url);

		HttpResponse response;
		try {
			response = runAuthenticatedRequest(delete);

			StatusLine status = response.getStatusLine();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				delete.abort();
				throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
			}
			// The answer's body is not read; aborting hands the connection back to the pool.
			delete.abort();
		} catch (AuthenticationException e) {
			delete.abort();
			return resultForError(ERROR_CODE_ACCESS_DENIED);
		} catch (ClientProtocolException e) {
			delete.abort();
			return resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);
		} catch (IOException e) {	
			delete.abort();
			return resultForError(AccountManager.ERROR_CODE_NETWORK_ERROR);
		} catch (InterruptedException e) {
			delete.abort();
			return resultForError(AccountManager.ERROR_CODE_CANCELED);
		}
		
		return new Bundle();
	}
	
	@Override
	public FutureResult updateAvailableSources() {
		return updateAvailableSources(0);
	}

	@Override
	public FutureResultImpl updateAvailableSources(final int delay) {
		FutureResultImpl pending = mUpdateAvailableSourcesTask;
		if (pending != null) {
			// Returning the pending future without posting keeps a single task per refresh.
			return pending;
		}

		mUpdateAvailableSourcesTask = new FutureResultImpl(new Callable<Bundle>() {
			@Override
			public Bundle call() {
				updateAvailableSourcesInternal();
				return new Bundle();
			}
		});

		// The handler thread clears the field when the task runs, maybe before this returns.
		pending = mUpdateAvailableSourcesTask;
		mHandler.postDelayed(pending, delay);
		
		return pending;
	}

	/**
	 * Fetches the aggregator list and parses it while copying it into a temp file, which replaces
	 * the cache only after a full parse. An IOException, including a non-200 status, schedules a
	 * retry in 5000 ms; authentication and interrupt failures do not retry.
	 */
	private void updateAvailableSourcesInternal() {
		// Clear ourselves up to fire again.
		mUpdateAvailableSourcesTask = null;

		if (!isConnected()) {
			return;
		}

		String url = Constants.BASE_URL + "api/0/aggregators/";
		HttpGet get = new HttpGet(url);

		InputStream input = null;
		OutputStream output = null;
		File temp = null;

		try {
			HttpResponse response = runAuthenticatedRequest(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				get.abort();
				throw new HttpResponseException(statusCode, "Error code when getting list of sources");
			}

			input = new BufferedInputStream(response.getEntity().getContent());

			try {
				File dir = mContext.getFilesDir();
				// createTempFile adds random characters and a .tmp suffix to the prefix, so the
				// temp name never equals the cache name.
				temp = File.createTempFile(FILE_AVAILABLE_SOURCES, null, dir);

				output = mContext.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
				input = new TeeInputStream(input, output);
			} catch (IOException e) {
				// If we cannot make the output file then we parse without
				// caching the response.
				output = null;
				e.printStackTrace();
			}

			JsonReader json = new JsonReader(new InputStreamReader(input));
			loadAvailableSources(json);

			if (output != null) {
				// rename the file
				File newFile = new File(mContext.getFilesDir(), FILE_AVAILABLE_SOURCES);
				temp.renameTo(newFile);
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to update sources state");
			e.printStackTrace();
			updateAvailableSources(5000);
		} catch (AuthenticationException e) {
			e.printStackTrace();
			get.abort();
		} catch (InterruptedException e) {
			e.printStackTrace();
			get.abort();
		} finally {
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(input);
			// Gone already after a successful rename; any other end leaves no copy behind.
			if (temp != null) {
				temp.delete();
			}
		}
	}

	/**
	 * Fills mAvailableSources from the cache at start-up. A missing file is normal, while a read
	 * or parse failure deletes the file so it is fetched again rather than reread.
	 */
	private void loadAvailableSourcesFromCache() {
		InputStream input = null;
		try {
			try {
				input = new BufferedInputStream(mContext.openFileInput(FILE_AVAILABLE_SOURCES));
			} catch (FileNotFoundException e) {
				// There is no cached copy.
				return;
			} catch (IOException e) {
				// Well that's not good. We've had a catastrophic failure of
				// some kind.
				mContext.deleteFile(FILE_AVAILABLE_SOURCES);
				return;
			}

			try {
				JsonReader json = new JsonReader(new InputStreamReader(input));
				loadAvailableSources(json);
			} catch (FileNotFoundException e) {
				// Nothing to clean up.
			} catch (IOException e) {
				// There was an error reading the file, or otherwise processing
				// it, so remove the cached copy.
				mContext.deleteFile(FILE_AVAILABLE_SOURCES);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Parses the aggregators array from a top-level object, skipping other members. Only on a real
	 * change does it refill the list and tell each listener, under mListeners' lock on the parsing
	 * thread.
	 */
	private void loadAvailableSources(JsonReader json) throws IOException {
		ArrayList<Source> sources = new ArrayList<Source>();
		
		json.beginObject();
		while (json.hasNext()) {
			if (json.nextName().equals("aggregators")) {
				json.beginArray();
				while (json.hasNext()) {
					Source source = Source.fromJson(json);
					sources.add(source);
				}
				json.endArray();
			} else {
				json.skipValue();
			}
		}
		json.endObject();

		// List equals compares element by element in order, so the same sources in a new order
		// count as a change.
		if (!mAvailableSources.equals(sources)) {
			// Cleared and refilled rather than reassigned, so the field keeps one list object.
			mAvailableSources.clear();
			mAvailableSources.addAll(sources);

			// Holding the lock keeps the listener list from changing while it is walked.
			synchronized (mListeners) {
				for (StateChangeListener listener : mListeners) {
					listener.onAvailableSourcesChanged(this);
				}
			}
		}
	}

	/**
	 * Requests a sync once per account: the flag is cleared after the first request, so later
	 * calls do nothing. Needs mAccount to be non-null.
	 */
	private void ensureFirstSync() {
		if (mAccount.getNeedsFirstSync()) {
			SyncManager.getAppInstance(mContext).requestSync();
			mAccount.setNeedsFirstSync(false);
		}		
	}

	public boolean temporaryHasSignedEula() {
		return mPreferences.getBoolean(TEMPORARY_HAS_SIGNED_EULA, false);
	}
	
	public void setTemporaryHasSignedEula() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(TEMPORARY_HAS_SIGNED_EULA, true);
		editor.commit();
	}
	
	@Override
	public final List<Source> getAvailableSources() {
		// Returns a copy, so callers cannot change the provider's list and their own list does not
		// change under them.
		return new ArrayList<Source>(mAvailableSources);
	}
	
	private boolean isConnected() {
		// An unknown state, before the first check, counts as offline.
		return mConnected != null && mConnected;
	}

	/* Convenience methods for errors */
	private Bundle resultForError(int errorCode, int errorMessageId) {
		// The message resource is resolved to text now, so the bundle holds a string rather than a
		// resource id.
		Bundle result = new Bundle();
		
		result.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
		result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(errorMessageId));
		
		return result;
	}
		
	private Bundle resultForError(int errorCode) {
		// Errors without a chosen message get the temporarily-unavailable text.
		return resultForError(errorCode, R.string.auth_error_temporarily_unavailable);
	}

	/**
	 * A FutureTask that yields a Bundle. Being a Runnable, it runs when posted to mHandler, and
	 * getResult blocks the caller until then.
	 */
	private class FutureResultImpl extends FutureTask<Bundle> implements FutureResult {

		FutureResultImpl(Callable<Bundle> callable) {
			super(callable);
		}

		/**
		 * Used by PromptCredentialsCallback, which completes through set rather than by running;
		 * its callable would only give null.
		 */
		public FutureResultImpl() {
			super(new Callable<Bundle>() {
				@Override
				public Bundle call() {
					return null;
				}
			});
		}

		@Override
		public Bundle getResult() {
			Bundle result;			
			try {
				// Blocks until the task has run; calling this on the handler thread for a task
				// queued behind the current one would never return.
				result = super.get();
			} catch (InterruptedException e) {
				// Failures while waiting become error bundles, so getResult throws no checked
				// exception; a task that threw is reported as ERROR_CODE_BAD_REQUEST.
				result = resultForError(AccountManager.ERROR_CODE_CANCELED);
			} catch (ExecutionException e) {
				result = resultForError(AccountManager.ERROR_CODE_BAD_REQUEST);
			}
			return result;
		}
		
		@Override
		public int getErrorCode() {
			Bundle result = getResult();
			// Gives 0 when the bundle has no error code, which is how success is read.
			return result.getInt(AccountManager.KEY_ERROR_CODE, 0);
		}
	}
}
