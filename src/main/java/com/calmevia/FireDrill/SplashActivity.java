/*
 * Shows the splash screen, with a tappable licence link and two ways in: signing in to an existing
 * account, or creating a temporary account and going straight to settings. Both ways in first
 * check connectivity, and when offline they show one non-cancelable dialog instead of going on.
 * Sign-in and settings are started for a result, and onActivityResult decides whether this
 * activity finishes: with RESULT_OK when the child did not cancel, or with RESULT_CANCELED once
 * the account can be used. The offline dialog is the only state kept between calls, and it is
 * dismissed on pause.
 */
package com.calmevia.FireDrill;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calmevia.FireDrill.analytics.TrackableScreen;
import com.calmevia.FireDrill.authenticator.AuthenticatorActivity;
import com.calmevia.FireDrill.preferences.Preferences;

public class SplashActivity extends BaseActivity implements TrackableScreen {
	private static final String TAG = "SplashActivity";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult never branches on them, so
	 * both children are handled alike.
	 */
	private final int SIGNIN_REQUEST_CODE = 1;
	private final int SETTINGS_REQUEST_CODE = 2;
	/**
	 * The offline dialog now on screen, or null; a non-null value stops showOfflineWarning from
	 * stacking a second dialog.
	 */
	private AlertDialog mOfflineDialog = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
		getSupportActionBar().hide();
        
        final TextView eula = (TextView)findViewById(R.id.eula);
        // Without this movement method, links inside the HTML text would not respond to taps.
        eula.setMovementMethod(LinkMovementMethod.getInstance());
        
        String eulaText = getString(R.string.splash_eula, "http://app.example/legal/eula.htm");
        eula.setText(Html.fromHtml(eulaText));
    }
    
	@Override
	protected void onPause() {
		// Dismissing here keeps the dialog from outliving the visible activity, and clearing the
		// field lets a later click show a new one.
		hideOfflineWarning();
		
		super.onPause();
	}

	/**
	 * Does nothing while a dialog is already showing, so repeated offline taps produce a single
	 * dialog.
	 */
	private void showOfflineWarning() {
		if(mOfflineDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.root_no_network)
				.setCancelable(false)
			   	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   		public void onClick(DialogInterface dialog, int id) {
						hideOfflineWarning();
			   		}
			   	});
			mOfflineDialog = builder.create();
			mOfflineDialog.show();
		}
	}
	
	/**
	 * A second call finds the field null and returns, so the OK button and onPause can both call
	 * it.
	 */
	private void hideOfflineWarning() {
		if(mOfflineDialog != null) {
			mOfflineDialog.dismiss();
			mOfflineDialog = null;
		}
	}
	
	public void onSignInClick(View v) {
		if(!getIsConnected()) {
			showOfflineWarning();
			return;
		}
		
		// The future is resolved on a worker thread below because getResult blocks until the
		// authenticator answers.
		AccountManagerFuture<Bundle> future = mAccountProvider.launchAuthenticatorActivity(null, AuthenticatorActivity.PageType.SignIn);
		
		new AsyncTask<Void, Void, Intent>() {

			@Override
			protected Intent doInBackground(Void... params) {
				Intent intent = null;
				try {
					// Any exception, or a bundle without KEY_INTENT, leaves intent null, and then
					// nothing is started.
					intent = future.getResult().getParcelable(AccountManager.KEY_INTENT);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return intent;
			}

			@Override
			protected void onPostExecute(Intent intent) {
				if(intent != null)
					startActivityForResult(intent, SIGNIN_REQUEST_CODE);
			}
		}.execute();
	}
	
	public void onAddYourPhotosClick(final View v) {
		if(!getIsConnected()) {
			showOfflineWarning();
			return;
		}
		
		// Disabled to block double taps; every branch below enables it again, and the
		// Unauthenticated branch does so only once the background task has finished.
		v.setEnabled(false);
		
		switch(mAccountProvider.getState()) {
		case Unauthenticated:
			ProgressTask task = new ProgressTask(this) {
				@Override
				protected Bundle doInBackground(Void... params) {
					publishProgress(R.string.splash_progress_message);
					// Runs on the worker thread; an error code of 0 means the account was created.
					GemstoneAccountProvider.FutureResult result = mAccountProvider.createTemporaryAccount();
					
					if(result.getErrorCode() == 0) {
						// Failures of these calls are only logged; the account result decides the outcome.
						GemstoneAccountProvider.FutureResult pingServerError = mAccountProvider.pingServer();
						if(pingServerError.getErrorCode() != 0) {
							Log.w(TAG, "Error pinging the server (ignored)");
						}
						
						GemstoneAccountProvider.FutureResult updateServerError =  mAccountProvider.updateAvailableSources();
						if(updateServerError.getErrorCode() != 0) {
							Log.w(TAG, "Error updating available sources (ignored)");
						}
					}
					
					// The account bundle is returned whatever the ping and source update gave;
					// onPostExecute reads only its KEY_ERROR_CODE.
					return result.getResult();
				}
				
				protected void onPostExecute(Bundle result) {
					super.onPostExecute(result);
					// We re-enable the button now regardless.
					v.setEnabled(true);

					// Bundle.getInt returns 0 for an absent key, so a bundle with no error code
					// counts as success and opens settings.
					final int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE);
					if(errorCode != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
						builder.setMessage(R.string.splash_error_temporarily_unavailable);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }							
								});
				
						AlertDialog alert = builder.create();
						alert.show();
					} else
						startSettings();
				}
			};
			
			task.execute();
			
			break;
		// An existing account, temporary or full, skips creation and opens settings at once.
		case AuthenticatedTemporary:
		case Authenticated:
				startSettings();
				v.setEnabled(true);
			break;
		default:
				v.setEnabled(true);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
		// Any time a sub activity is done, we pretty much want to set the result and finish, so the next activity
		// that comes up will do all it's real init cleanly.
		if(resultCode != Activity.RESULT_CANCELED) {
			// Any result other than canceled, custom codes included, finishes this screen with
			// RESULT_OK.
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			// A temporary account only finishes here once it has sources.
			BaseAccountProvider.State currentState = mAccountProvider.getState();
			// Example: backing out of settings with a temporary account that has no sources keeps
			// this screen open; with one source it finishes as canceled, and a full account always
			// finishes.
			if(currentState == BaseAccountProvider.State.Authenticated || (currentState == BaseAccountProvider.State.AuthenticatedTemporary && mAccountProvider.getSources().size() > 0)) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}
	
	@Override
	public String getAnalyticsScreen() {
		return "Splash";
	}
	
	private void startSettings() {
		// Both a newly created temporary account and an existing account reach settings through
		// here, and the outcome returns through onActivityResult.
		Intent intent = new Intent(this, Preferences.class);
		startActivityForResult(intent, SETTINGS_REQUEST_CODE);
	}
}
