/*
 * Implements the Android account authenticator for the app's account, answering AccountManager
 * requests in one of two ways: it returns an Intent for AuthenticatorActivity so the user can sign
 * in, or it asks GemstoneAccountProvider for a token on a background thread. The credential
 * methods (confirmCredentials, getAuthToken, updateCredentials) ignore the Account argument and
 * act on the account from GemstoneAccount.get(mContext). When such an account is temporary and
 * would need user input, it is removed and the call fails with a bad-arguments error. Background
 * results reach the caller through AccountAuthenticatorResponse.onResult, while the method itself
 * returns null. getAuthToken shares one pending token request across threads under a lock.
 */
package com.calmevia.FireDrill.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calmevia.FireDrill.GemstoneAccount;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.R;

import java.util.concurrent.Future;

public class Authenticator extends AbstractAccountAuthenticator {
    private final Context mContext;
    private final GemstoneAccountProvider mAccountProvider;

    /**
     * Last token request started by getAuthToken. Concurrent calls reuse it while it is
     * unfinished, so they wait on one provider request instead of each starting their own. Read
     * and written only while holding mPendingTokenRequestLock.
     */
    private Future<Bundle> mPendingTokenRequest = null;
    private final Object mPendingTokenRequestLock = new Object();

    // Setup the fields for the Authenticator
    public Authenticator(Context context) {
        super(context);
        mContext = context;
        // The provider is looked up once, here, and used by every token request this instance
        // makes.
        mAccountProvider = GemstoneAccountProvider.getAppInstance(mContext);
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // The optional "pageType" option is passed on to the activity only when the caller
        // supplies it, so the activity sees no extra otherwise.
        if (options != null && options.containsKey("pageType")) {
            intent.putExtra("pageType", options.getInt("pageType"));
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, Account systemAccount, Bundle options)
            throws NetworkErrorException {
        GemstoneAccount account = GemstoneAccount.get(mContext);
        Bundle bundle = null;
        if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            final String password = options.getString(AccountManager.KEY_PASSWORD);
            final Bundle result = new Bundle();
            // The token request starts on the calling thread, but a new thread waits for it, so
            // this method returns null right away and answers later through response.
            final Future<Bundle> future = mAccountProvider.getToken(account.getEmail(), password);
            // The result is delivered asynchronously through the response
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success;
                    try {
                        // Success means the provider's bundle carries a non-null auth token. Any
                        // exception counts as failure, including interruption, a failed request or
                        // a null bundle from get.
                        if (future.get().getString(AccountManager.KEY_AUTHTOKEN) != null) {
                            success = true;
                        } else {
                            success = false;
                        }
                    } catch (Exception e) {
                        success = false;
                    }
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, success);
                    response.onResult(result);
                }
            })).start();
        } else {
            AccountManager am = AccountManager.get(mContext);
            bundle = new Bundle();
            // A stored account is confirmed by sending the user to the activity with the email
            // filled in and confirmCredentials set to true.
            if (!account.isTemporary()) {
                Intent intent = new Intent(mContext, AuthenticatorActivity.class);
                intent.putExtra("username", account.getEmail());
                intent.putExtra("confirmCredentials", true);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            } else {
                // A temporary account cannot be confirmed by the user, so it is deleted and the
                // caller gets ERROR_CODE_BAD_ARGUMENTS.
                am.removeAccount(account, null, null);
                bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            }
        }
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is not supported, so callers get an exception instead of a bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        Bundle bundle = null;
        // Only the single access-token type is accepted. Any other type returns an error bundle at
        // once, with no account lookup.
        if (!authTokenType.equals("com.calmevia.Gemstone.accessToken")) {
            bundle = new Bundle();
            bundle.putInt(AccountManager.KEY_ERROR_CODE,
                    AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
        } else {
            final GemstoneAccount gemstoneAccount = GemstoneAccount.get(mContext);

            AccountManager am = AccountManager.get(mContext);
            // The stored password picks the path. With none, the user must sign in (or a temporary
            // account is removed). With one, a token is fetched in the background.
            final String password = am.getPassword(gemstoneAccount);
            if (password == null) {
                bundle = new Bundle();
                if (!gemstoneAccount.isTemporary()) {
                    final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
                    intent.putExtra("username", gemstoneAccount.getEmail());
                    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                    intent.putExtra("authtokenType", authTokenType);
                    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
                } else {
                    am.removeAccount(gemstoneAccount, null, null);
                    bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
                }
            } else {
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        Future<Bundle> future;
                        // Reuse a token request that is still in flight
                        synchronized (mPendingTokenRequestLock) {
                            // A new request starts only when none exists or the last one has
                            // finished. A finished future is replaced, so later calls do not get
                            // an old result again.
                            if (mPendingTokenRequest == null || mPendingTokenRequest.isDone()) {
                                mPendingTokenRequest =
                                        mAccountProvider.getToken(gemstoneAccount.getEmail(), password);
                            }
                            future = mPendingTokenRequest;
                        }

                        Bundle result;
                        try {
                            // The provider's bundle goes to the caller unchanged. Any failure
                            // while waiting is reported as ERROR_CODE_CANCELED with the message
                            // "cancelled".
                            result = future.get();
                        } catch (Exception e) {
                            result = new Bundle();
                            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
                            result.putString(AccountManager.KEY_ERROR_MESSAGE, "cancelled");
                        }
                        response.onResult(result);
                    }
                };
                (new Thread(runner)).start();
            }
        }

        // Null whenever the answer will arrive later through response.onResult, which is the
        // background-token case.
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The single supported token type is labelled with the app name. Unknown types get null.
        if (authTokenType.equals("com.calmevia.Gemstone.accessToken")) {
            return mContext.getString(R.string.app_name);
        }
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // No features are recognised, so every query answers false, whatever the account or list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account systemAccount,
            String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        GemstoneAccount account = GemstoneAccount.get(mContext);
        AccountManager am = AccountManager.get(mContext);
        Bundle bundle = new Bundle();
        if (!account.isTemporary()) {
            Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            intent.putExtra("username", account.getEmail());
            // Builds the same sign-in intent as confirmCredentials, but with confirmCredentials
            // set to false and the requested token type added so the activity can return a token.
            intent.putExtra("confirmCredentials", false);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("authtokenType", authTokenType);
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        } else {
            am.removeAccount(account, null, null);
            bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
        }
        return bundle;
    }
}
