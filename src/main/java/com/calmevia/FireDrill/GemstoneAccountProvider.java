/*
 * Defines the contract of the account and service layer. Most operations run asynchronously and
 * hand back a FutureResult carrying a result Bundle and an integer error code, while the HTTP
 * helpers block and return the response. The string constants name Bundle and user-data keys
 * shared with callers, and errorDescription turns error codes into text. A static map holds one
 * provider per application context; getAppInstance builds GemstoneAccountProviderImpl on first use
 * unless setAppInstance has registered another provider.
 */
package com.calmevia.FireDrill;

import android.accounts.Account;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.calmevia.FireDrill.authenticator.AuthenticatorActivity;
import com.calmevia.FireDrill.preferences.Source;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class GemstoneAccountProvider extends BaseAccountProvider {
	/**
	 * Distinct codes from 0x1000001 to 0x1000004, which errorDescription can turn into text.
	 */
	public static final int ERROR_CODE_ACCOUNT_EXISTS = 0x1000001;
	public static final int ERROR_CODE_ACCESS_DENIED = 0x1000002;
	public static final int ERROR_CODE_INVALID_EMAIL = 0x1000003;
	public static final int ERROR_CODE_UNAUTHORIZED_CLIENT = 0x1000004;
	
	public static final String KEY_SOURCES_JSON = "key_sources";
	public static final String KEY_EULA_VERSION = "key_eula_version";
	public static final String KEY_SIGNED_EULA_VERSION = "key_signed_eula_version";
	public static final String KEY_NEEDS_CONFIRMATION = "key_needs_confirmation";
	/**
	 * GemstoneAccount uses this as a user-data key, where its mere presence marks a temporary
	 * account.
	 */
	public static final String KEY_IS_TEMPORARY_ACCOUNT = "key_is_temp_account";
	public static final String KEY_UPLOADER_SOURCE_ID = "key_uploader_source_id";

	public static final String EMAIL_TYPE_CONFIRMATION = "confirmation";
	public static final String EMAIL_TYPE_UPLOADER = "uploader_download";

	public static final String KEY_CURRENT_PASSWORD = "key_current_password";
	public static final String KEY_EMAIL = "key_email";
	public static final String KEY_NAME = "key_name";
	public static final String KEY_USERNAME = "key_username";

    public static final String KEY_AGGREGATION_ERRORS = "key_aggregation_errors";

	/* asynchronous access */
	public interface FutureResult extends Future<Bundle> {
		/**
		 * Unlike Future.get, these declare no checked exceptions; the error code is read beside
		 * the result Bundle.
		 */
		public Bundle getResult();
		public int getErrorCode();
	}
	
	/* login and service setup methods */
	public abstract FutureResult createTemporaryAccount();
	public abstract FutureResult createAccount(String login, String password, String name);
	public abstract FutureResult deleteAccount();
	public abstract FutureResult createUploaderSource();
	public abstract FutureResult deleteSource(String sourceId);
	
	public abstract FutureResult switchToRealAccount(String name, String email, String password);
    public abstract boolean temporaryHasSignedEula();
    public abstract void setTemporaryHasSignedEula();
	
	public abstract AccountManagerFuture<Bundle> launchAuthenticatorActivity(Activity activity, AuthenticatorActivity.PageType page);
	public abstract void updateAccountInfo();
    public abstract FutureResult promptCredentials(Activity activity);
	/* retrieve access token */
	public abstract FutureResult getToken(String login, String password);

    public abstract List<Source> getAvailableSources();
    /**
     * The three runners take the same request and return the response directly; only
     * runAuthenticatedRequest declares AuthenticationException, and each may throw
     * InterruptedException.
     */
    public abstract HttpResponse runRequest(HttpUriRequest request) throws ClientProtocolException, IOException, InterruptedException;
    public abstract HttpResponse runAuthenticatedRequest(HttpUriRequest request) throws ClientProtocolException, IOException, AuthenticationException, InterruptedException;
    public abstract HttpResponse runAppAuthenticatedRequest(HttpUriRequest request) throws ClientProtocolException, IOException, InterruptedException;

	public abstract void updateSourcesState();
	public abstract void onAccountsUpdated(Account[] accounts);
	public abstract boolean isAuthenticated();
	public abstract GemstoneAccount getAccount();

	/* utility error string function */
	public abstract String errorDescription(int errorCode);
	public abstract String getToken();
	public abstract FutureResult sendEmail(String type, String email);
	public abstract FutureResult pingServer();

	public abstract FutureResult updateAvailableSources();
	public abstract FutureResult updateAvailableSources(int delay);
	public abstract FutureResult signInTask(String email, String password);
	public abstract FutureResult signOut();
	public abstract FutureResult setUserAttributeTask(Bundle items);

	public GemstoneAccountProvider(Context context) {
		super(context);
	}

	
	/**
	 * Keyed by application context so all activities and services of the process share one
	 * provider, and held statically for the life of the process.
	 */
	private static final Map<Context, GemstoneAccountProvider> providers
			= new HashMap<Context, GemstoneAccountProvider>();

    /**
     * Replaces any provider already registered, so it must run before the first getAppInstance for
     * the supplied provider to be the one everybody gets.
     */
    public static void setAppInstance(Context context, GemstoneAccountProvider provider) {
        Context appContext = context.getApplicationContext();
        providers.put(appContext, provider);
    }

	public static GemstoneAccountProvider getAppInstance(Context context) {
        // The lookup and insert on this plain HashMap are not synchronized, so first calls should
        // come from a single thread.
        context = context.getApplicationContext();
		GemstoneAccountProvider provider = providers.get(context);
		if (provider == null) {
			provider = new GemstoneAccountProviderImpl(context);
            providers.put(context, provider);
		}
		return provider;
	}
}
