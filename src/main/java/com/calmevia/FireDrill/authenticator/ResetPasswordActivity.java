/*
 * Provides a one-field screen where the user enters an email address to request a password reset.
 * The activity adds the fragment only on first creation and passes its intent extras on as the
 * fragment's arguments. The fragment fills in the address from the email extra on each resume and
 * enables the send button only while the field is non-empty. It then runs a background reset task
 * whose result bundle decides between a success dialog that closes the activity and an inline
 * error message.
 */
package com.calmevia.FireDrill.authenticator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.calmevia.FireDrill.BaseActivity;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;
import com.calmevia.FireDrill.preferences.Preferences;


public class ResetPasswordActivity extends BaseActivity implements TrackableScreen {

	public static final String EXTRA_EMAIL = "email";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        getSupportActionBar().setTitle(R.string.reset_password_activity);
        setBackEnabled(true);
        
        // On recreation the fragment manager restores the fragment it already holds, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {

            Fragment fragment = new ResetPasswordFragment();

            Intent intent = getIntent();
            // Null when the launcher put no extras, for example when no email had been typed;
            // onResume accepts null arguments.
            Bundle args = intent.getExtras();
            fragment.setArguments(args);
            
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        
        if (isLargeScreen()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
	}
	
	/**
	 * Supplies the preferences screen as the previous page for this activity.
	 */
	@Override
	protected Intent getIntentForPreviousPage() {
	    return new Intent(this, Preferences.class);
	}

    @Override
    public String getAnalyticsScreen() {
        return "Reset Password";
    }
	
    public static class ResetPasswordFragment extends SherlockFragment {

    	private EditText mEmailEdit;
    	private TextView mErrorLabel;
    	private Button mButton;
    	
        
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View parent = inflater.inflate(R.layout.reset_password_activity, container, false);
	        
			mEmailEdit = (EditText) parent.findViewById(R.id.email_edit);
			mErrorLabel = (TextView) parent.findViewById(R.id.error_label);
			mButton = (Button) parent.findViewById(R.id.button);
        
			mEmailEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					// An edit enables the button only for a non-empty address and hides the error
					// from the last attempt.
					mButton.setEnabled(editable.length() > 0);
					mErrorLabel.setVisibility(View.INVISIBLE);
				}
			});

			mButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSendEmail(v);
				}
			});
			
			return parent;
		}
		
        @Override
        public void onResume() {
            super.onResume();
            
            // Runs on every resume, so a supplied email extra replaces whatever the user typed
            // before the pause.
            Bundle args = getArguments();
            if (args != null) {
	    		String email = args.getString(EXTRA_EMAIL);
	    		if (email != null) {
	    			mEmailEdit.setText(email);
	    		}
            }
    		// Needed when no extra is given, because then no text change runs the watcher that
    		// would otherwise set the button state.
    		mButton.setEnabled(mEmailEdit.length() > 0);
        }
        
		
	    /**
	     * Handles onClick event on the "Send Email" button. Sends the address to the server to
	     * begin the password reset process.
	     *
	     * @param view The button for which this method is invoked
	     */
	    public void handleSendEmail(View view) {
	        // Disabled so a second tap cannot start another request while one is running;
	        // onPostExecute enables it again for either outcome.
	        mButton.setEnabled(false);

	        // The address goes to the task as typed; the task encodes it once for the URL.
	        String emailAddress = mEmailEdit.getText().toString();
	        // ResetPasswordTask does the request; this subclass only reacts to its result bundle.
	        ProgressTask task = new ResetPasswordTask(getActivity(), emailAddress) {
	            @Override
	            protected void onPostExecute(final Bundle result) {
	                super.onPostExecute(result);
	                mButton.setEnabled(true);
	                // Bundle.getInt returns 0 for a missing key, so a result without errorCode
	                // counts as success.
	                int code = result.getInt("errorCode");
	                String msg = result.getString("errorMessage");
	                if (code == 0) {
	                    onPasswordReset();
	                } else {
	                    onError(code, msg);
	                }
	            }
	        };
	        task.execute();
	    }

	    private void onPasswordReset() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(R.string.reset_password_success_label)
	            .setCancelable(false)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	// The dialog cannot be cancelled, so OK is the only way out and it always
	                	// closes the activity.
	                	getActivity().finish();
	                }
	            });
	        AlertDialog alert = builder.create();
	        alert.show();
	    }

	    private void onError(int code, String msg) {
	        // Both invalid-email codes are handled the same way: the server's message is shown and
	        // the address is selected so it can be retyped.
	        if (code == ResetPasswordTask.ERROR_CODE_INVALID_EMAIL ||
	                code == GemstoneAccountProvider.ERROR_CODE_INVALID_EMAIL) {
	            mErrorLabel.setText(msg);
	            mEmailEdit.selectAll();
	            mEmailEdit.requestFocus();
	        } else {
	            // Any other error gets a generic message.
	            mErrorLabel.setText(R.string.reset_password_error_unknown);
	        }
	        // Shown for both branches; the next edit in the field hides it again.
	        mErrorLabel.setVisibility(View.VISIBLE);
	    }
    }

}
