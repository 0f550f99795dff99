/*
 * Replaces AccountManager in Robolectric tests with a shadow that sends account requests to the
 * app's own authenticator. bind creates AuthenticationService and takes the IAccountAuthenticator
 * its onBind returns. addAccount and getAuthToken create an Answer and run the authenticator call
 * on a new thread named binder, so the caller's thread stays free to wait on the returned future.
 * Answer is both the response the authenticator writes into and the future the caller reads from;
 * its latch opens once, on the first result or error. setPassword also tells the accounts
 * listeners.
 */
package com.calmevia.FireDrill;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calmevia.FireDrill.authenticator.AuthenticationService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's account service, which Robolectric's ShadowAccountManager leaves out:
 * addAccount and getAuthToken (when no token is cached) go to the app's authenticator, bound
 * through AuthenticationService and called on a binder thread; an answer carrying an intent is
 * started from the caller's activity, as AccountManager does; and setting a password tells the
 * accounts listeners, as the account service's accounts-changed notice does.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

  /** Binds AuthenticationService as the system does (it holds ACCOUNT_MANAGER). */
  public static IAccountAuthenticator bind() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    // Each call creates a new AuthenticationService, so every request gets its own authenticator
    // binder.
    return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class)
        .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
  }

  /** The authenticator's answer to one request: its first result or error. */
  public static class Answer extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
    /**
     * Opens at most once: done records only the first answer, and getResult and isDone both read
     * this latch.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    private final Activity mActivity;
    private final AccountManagerCallback<Bundle> mCallback;
    private final Handler mHandler;
    private Bundle mResult;
    /**
     * Zero means success; any other value is the code passed to onError.
     */
    private int mErrorCode;

    public Answer() {
      // With no activity, an answer carrying an intent completes the request with that intent in
      // its Bundle instead of starting it, and with no callback nothing is posted.
      this(null, null, null);
    }

    Answer(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
      mActivity = activity;
      mCallback = callback;
      // Callbacks run on the given handler, or else on the main looper, so a test must idle that
      // looper, as TestApp.waitFor does, before they fire.
      mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    @Override
    public void onResult(Bundle result) {
      final Intent intent = result == null ? null : (Intent) result.getParcelable(AccountManager.KEY_INTENT);
      // When there is no activity, the intent itself becomes the result, which is how
      // SystemAccountsTest reads the sign-in or confirm intent out of getResult.
      if (intent != null && mActivity != null) {
        // The request stays open until the started screen answers.
        new Handler(Looper.getMainLooper()).post(() -> mActivity.startActivity(intent));
      } else {
        done(result, 0);
      }
    }

    @Override
    public void onRequestContinued() {
    }

    @Override
    public void onError(int code, String message) {
      done(null, code);
    }

    /**
     * Being synchronized, together with the count check, means a second answer, such as an error
     * after a result, is dropped rather than overwriting the first.
     */
    private synchronized void done(Bundle result, int errorCode) {
      if (mDone.getCount() > 0) {
        mResult = result;
        mErrorCode = errorCode;
        mDone.countDown();
        if (mCallback != null) {
          // The callback is handed this future, whose getResult returns at once because the latch
          // is already open.
          mHandler.post(() -> mCallback.run(this));
        }
      }
    }

    @Override
    public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
      // Ten seconds is the wait when none is given; past it the request is reported as cancelled.
      return getResult(10, TimeUnit.SECONDS);
    }

    @Override
    public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
      try {
        if (!mDone.await(timeout, unit)) {
          throw new OperationCanceledException("no answer");
        }
      } catch (InterruptedException e) {
        throw new OperationCanceledException(e);
      }
      // A canceled code becomes OperationCanceledException and any other nonzero code becomes
      // AuthenticatorException; a zero code returns the stored Bundle, which may itself be null.
      if (mErrorCode == AccountManager.ERROR_CODE_CANCELED) {
        throw new OperationCanceledException();
      } else if (mErrorCode != 0) {
        throw new AuthenticatorException("error " + mErrorCode);
      }
      return mResult;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return mDone.getCount() == 0;
    }
  }

  private interface Call {
    void run(IAccountAuthenticator authenticator) throws Exception;
  }

  /**
   * Binding happens on the caller's thread and only the authenticator call moves to the new
   * thread; an exception there ends that thread wrapped in RuntimeException without answering, so
   * getResult waits until its timeout.
   */
  private static void onBinderThread(Call call) {
    IAccountAuthenticator authenticator = bind();
    new Thread(() -> {
      try {
        call.run(authenticator);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, "binder").start();
  }

  @Implementation
  @Override
  protected void setPassword(Account account, String password) {
    super.setPassword(account, password);
    // notifyListeners is called by name through ReflectionHelpers with the account as its only
    // argument, so registered accounts listeners hear of the password change.
    ReflectionHelpers.callInstanceMethod(ShadowAccountManager.class, this, "notifyListeners",
        ReflectionHelpers.ClassParameter.from(Account.class, account));
  }

  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
      String[] requiredFeatures, Bundle options, Activity activity,
      AccountManagerCallback<Bundle> callback, Handler handler) {
    Answer answer = new Answer(activity, callback, handler);
    onBinderThread(a -> a.addAccount(answer, accountType, authTokenType, requiredFeatures, options));
    return answer;
  }

  @Implementation
  @Override
  protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
    Answer answer = new Answer(activity, callback, handler);
    // A token already cached for this account and type is answered directly on the caller's
    // thread, without binding the authenticator at all.
    String token = peekAuthToken(account, authTokenType);
    if (token != null) {
      Bundle result = new Bundle();
      result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
      result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
      result.putString(AccountManager.KEY_AUTHTOKEN, token);
      answer.onResult(result);
    } else {
      onBinderThread(a -> a.getAuthToken(answer, account, authTokenType, options));
    }
    return answer;
  }
}
