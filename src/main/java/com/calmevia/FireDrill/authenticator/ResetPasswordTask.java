/*
 * Sends a password-reset request for one email address on a background thread and reports the
 * outcome as a Bundle. doInBackground checks the email locally first, then posts a form to the
 * server through the app-authenticated request of GemstoneAccountProvider. It maps the server's
 * JSON error, a non-200 status or a thrown exception to an AccountManager-style error code and a
 * localized message. Each attempt that reaches the network is tagged in Analytics as an attempt
 * and then as a success or a failure with a reason.
 */
package com.calmevia.FireDrill.authenticator;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calmevia.FireDrill.Constants;
import com.calmevia.FireDrill.GemstoneAccountProvider;
import com.calmevia.FireDrill.ProgressTask;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.Analytics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ResetPasswordTask extends ProgressTask {

    /**
     * Set both for an empty email, caught before any request, and for the server's "invalid_email"
     * error, so callers can treat the two the same way.
     */
    public static final int ERROR_CODE_INVALID_EMAIL = 0x1000001;

    private final Context mContext;
    private final String mEmail;
    private final static String TAG = "RestClient";
    private final Analytics mAnalytics;

    /**
     * The activity is kept as mContext and used for string resources, the Analytics instance and
     * the account provider.
     */
    public ResetPasswordTask(Activity context, String email) {
        super(context);
        mContext = context;
        mEmail = email;
        mAnalytics = Analytics.getInstance(mContext.getApplicationContext());
    }

    @Override
    protected Bundle doInBackground(Void... voids) {
        Bundle res;

        // A null or empty email returns at once, with no progress update, network call or
        // analytics event.
        if (TextUtils.isEmpty(mEmail)) {
            res = new Bundle();
            res.putInt("errorCode",
                    ERROR_CODE_INVALID_EMAIL);
            res.putString("errorMessage",
                    mContext.getString(R.string.reset_password_error_empty_email));

        } else {
            // Zero values mean success; only a failure branch below sets them, and a success
            // leaves failureReason null.
            int errorCode = 0;
            int errorMsgId = 0;
            String failureReason = null;
            publishProgress(R.string.login_activity_resetting_password);
            mAnalytics.tagEvent("Reset Password Attempt");
            String url = Constants.BASE_URL + "api/0/users/" + Uri.encode(mEmail) + "/reset_password/";
            HttpPost post = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            // The form body sent is "app=firedrill".
            nameValuePairs.add(new BasicNameValuePair("app", "firedrill"));
            try {
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace(); //Should never happen.
            }
            GemstoneAccountProvider gap = GemstoneAccountProvider.getAppInstance(mContext);
            try {
                // Both this call and the body read below can throw IOException, which is reported
                // as a network error.
                HttpResponse httpResponse = gap.runAppAuthenticatedRequest(post);
                String responseBody = EntityUtils.toString(httpResponse.getEntity());
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // A 200 response whose JSON has no "error" key counts as success and leaves
                // errorCode at 0.
                if (statusCode == 200) {
                    JSONObject jObj = new JSONObject(responseBody);
                    if (jObj.has("error")) {
                        failureReason = jObj.getString("error");
                        // A missing "error_description" makes getString throw JSONException, so
                        // the result is reported as "invalid_json".
                        String errorMessage = jObj.getString("error_description");
                        // For this case failureReason stays "invalid_email", and that value goes
                        // to analytics.
                        if (failureReason.equals("invalid_email")) {
                            errorCode = ERROR_CODE_INVALID_EMAIL;
                            errorMsgId = R.string.reset_password_error_invalid_email;
                        } else {
                            Log.e(TAG, "Unhandled error from reset password: " +
                                    failureReason + " " + errorMessage
                            );
                            errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
                            errorMsgId = R.string.reset_password_error_unknown;
                            // Replaces the server's own error string, so analytics gets a single
                            // "unhandled_error" reason for every error it does not know.
                            failureReason = "unhandled_error";
                        }
                    }
                } else {
                    // The body is already read into responseBody, so abort only releases the
                    // connection.
                    post.abort();
                    //The response should've been a json string. Assume it's an error.
                    Log.e(TAG, "Unknown reset password response: " +
                            statusCode + " " + responseBody);
                    errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
                    errorMsgId = R.string.reset_password_error_unknown;
                    failureReason = "invalid_response";
                }
            } catch (IOException e) {
                errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
                errorMsgId = R.string.reset_password_error_unknown;
                failureReason = "network_error";
            } catch (JSONException e) {
                errorCode = AccountManager.ERROR_CODE_INVALID_RESPONSE;
                errorMsgId = R.string.reset_password_error_unknown;
                failureReason = "invalid_json";
            } catch (InterruptedException e) {
                e.printStackTrace(); //should never happen.
                // An interrupted request is reported with the canceled code, yet analytics tags it
                // with the "network_error" reason.
                errorCode = AccountManager.ERROR_CODE_CANCELED;
                errorMsgId = R.string.reset_password_error_unknown;
                failureReason = "network_error";
            }
            res = new Bundle();
            res.putInt("errorCode", errorCode);
            // Only failures carry "errorMessage"; a success Bundle holds just errorCode 0.
            if (errorMsgId != 0) {
                res.putString("errorMessage", mContext.getString(errorMsgId));
            }
            // Success or failure for analytics is decided by failureReason alone, not by
            // errorCode.
            if (failureReason != null) {
                mAnalytics.tagEvent("Reset Password Failure", "reason", failureReason);
            } else {
                mAnalytics.tagEvent("Reset Password Success");
            }
        }
        return res;
    }

}
