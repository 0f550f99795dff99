/*
 * Links an external source to the account by running a web sign-in flow inside a WebView. On first
 * resume it loads the server's session-login page, sending the account token as a bearer header
 * and the source URL as the next target, and records a link attempt. The web client watches
 * navigations for a URL whose last path segment is done. That URL's success and message query
 * parameters decide the toast, the analytics event and the provider refresh before the activity
 * finishes. mSourceLinkAttemptType is the shared state: it is set when the attempt starts, cleared
 * on success and required for done handling. Cookies are wiped whenever the activity finishes.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.view.Window;
import com.calmevia.FireDrill.BaseActivity;
import com.calmevia.FireDrill.Constants;
import com.calmevia.FireDrill.FDHttpClient;
import com.calmevia.FireDrill.R;
import com.calmevia.FireDrill.analytics.TrackableScreen;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddSourceActivity extends BaseActivity implements TrackableScreen {
    public static final String TAG = "AddSourceActivity";

    /**
     * Intent extra keys; this activity reads only EXTRA_SELECTED_SOURCE, as a parcelable Source.
     */
    public static final String NAME = "com.calmevia.FireDrill.source-name";
    public static final String TYPE = "com.calmevia.FireDrill.source-type";
    public static final String URL = "com.calmevia.FireDrill.source-url";
    public static final String EXTRA_SELECTED_SOURCE = "selected_source";

    /**
     * Non-null while a link attempt is pending. It stops onResume from reloading the login page
     * and enables done detection.
     */
    private String mSourceLinkAttemptType;
    private WebView mWebView;
    private Source mSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set. This one lets
        // onPageStarted and onPageFinished toggle the indeterminate spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setBackEnabled(true);

        setContentView(R.layout.add_source_fragment);

        mWebView = (WebView) findViewById(R.id.webView1);
        final WebViewClient client = new FDWebViewClient();
        mWebView.setWebViewClient(client);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Entered passwords and form data are not saved by the WebView.
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);

        // append the webkit signature of the default user agent to the app's one
        String userAgent = mWebView.getSettings().getUserAgentString();
        // Captures a token such as AppleWebKit/534 from the stock user agent, since \w stops at a
        // dot in 534.30. The app's own string gets it appended after a space, and is used
        // unchanged when nothing matches.
        final Pattern webkitSig = Pattern.compile("^.*(\\b\\w*webkit\\/\\w*\\b).*$",
                Pattern.CASE_INSENSITIVE);
        final Matcher matcher = webkitSig.matcher(userAgent);
        String uaString = FDHttpClient.getUserAgentString(this);

        if (matcher.matches()) {
            uaString += " " + matcher.group(1);
        }

        mWebView.getSettings().setUserAgentString(uaString);

        // Scroll bars overlay the content at the view edge
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Take focus on touch so text boxes can receive input
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!view.hasFocus()) view.requestFocus();
                    break;
                }
                // Returning false leaves the event to the WebView's own handling.
                return false;
            }
        });

        mSource = getIntent().getParcelableExtra(EXTRA_SELECTED_SOURCE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume while an attempt is pending keeps the current page instead of restarting the
        // login.
        if (mSourceLinkAttemptType == null) {
            addSource(mSource);
        }
    }

    @Override
    protected void onPause() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn;
        // A false value means the pause came from the screen turning off. The flow is then
        // abandoned, and finish also clears cookies.
        isScreenOn = pm.isScreenOn();

        // close the activity when the screen is turned off
        if (!isScreenOn) {
            finish();
        }
        super.onPause();
    }

    @Override
    public void finish() {
        final CookieManager cookieManager = CookieManager.getInstance();
        // Clears every WebView cookie, so the next link attempt starts without the previous web
        // session.
        cookieManager.removeAllCookie();
        super.finish();
    }

    private void addSource(Source source) {
        getSupportActionBar().setTitle(source.name);

        Map<String, String> map = new HashMap<String, String>();
        // The token travels only as a header on this first request. The source URL is appended as
        // the next parameter exactly as given.
        map.put("Authorization", "Bearer " + mAccountProvider.getToken());
        logSourceLinkAttempt(source.type);
        mWebView.loadUrl(Constants.BASE_URL + "fd/session_login/?next=" + source.url, map);
    }

    @Override
    protected Intent getIntentForPreviousPage() {
        return new Intent(this, Preferences.class);
    }

    /**
     * Shows the message, asks the provider to refresh source state and closes the screen, whatever
     * the outcome.
     */
    private void onDone(String message, boolean success) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        mAccountProvider.updateSourcesState();
        finish();
    }

    private void logSourceLinkAttempt(String type) {
        Log.i(TAG, "Source link attempt old = " + mSourceLinkAttemptType + " new = " + type);
        // A null type is logged but keeps any earlier attempt type and sends no event.
        if (type != null) {
            mSourceLinkAttemptType = type;
            mAnalytics.tagEvent("Link Attempt", "type", type);
        }
    }

    private void logSourceLinkSuccess() {
        // Clearing the type afterwards sends at most one success event per attempt.
        if (mSourceLinkAttemptType != null) {
            Log.i(TAG, "Source link success current = " + mSourceLinkAttemptType);
            mAnalytics.tagEvent("Link Success", "type", mSourceLinkAttemptType);
            mSourceLinkAttemptType = null;
        }
    }

    @Override
    public String getAnalyticsScreen() {
        return "Add Source";
    }

    class FDWebViewClient extends WebViewClient {
        /**
         * Returning true means this client loads the URL itself. A done URL is not loaded at all,
         * because onDone has already finished the activity.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Use the mobile Flickr sign-in page
            url = url.replace("http://www.flickr.com/signin/", "http://m.flickr.com/signin/");
            if (!checkForOnDone(url)) {
                view.loadUrl(url);
            }
            return true;
        }

        private boolean checkForOnDone(String url) {
            boolean result = false;

            // Done URLs are ignored unless an attempt is pending. onPageStarted also calls this
            // for loads that bypass shouldOverrideUrlLoading, such as the first loadUrl.
            if (mSourceLinkAttemptType != null) {
                Uri uri = Uri.parse(url);
                if (TextUtils.equals(uri.getLastPathSegment(), "done")) {
                    boolean success = false;
                    String errorMessage = null;

                    // Check for success or failure
                    String successStr = uri.getQueryParameter("success");
                    if (successStr != null) {
                        try {
                            // Any non-zero integer counts as success, so success=1 or success=2
                            // succeed. success=0 fails, and success=yes sets a parse error with
                            // success left false.
                            success = Integer.parseInt(successStr) != 0;
                        } catch (NumberFormatException e) {
                            errorMessage = "Could not parse status";
                        }
                    } else {
                        errorMessage = "Could not find status";
                    }

                    // Get the message
                    if (errorMessage == null) {
                        // The server message is read only when the status was parsed. An unknown
                        // charset leaves it null so a default text is used; a percent sign that
                        // starts no escape keeps the text as getQueryParameter decoded it.
                        errorMessage = uri.getQueryParameter("message");
                        if (errorMessage != null) {
                            try {
                                errorMessage = URLDecoder.decode(errorMessage, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                errorMessage = null;
                            } catch (IllegalArgumentException e) {
                                // plain text
                            }
                        }
                    }

                    // If they succeeded then log success and produce an OK
                    // message even if server didn't provide one
                    if (success) {
                        if (errorMessage == null) {
                            errorMessage = "Service successfully added";
                        }
                        logSourceLinkSuccess();
                    } else {
                        // We failed. Even if the server didn't produce a
                        // message, we need to put something up on the screen
                        if (errorMessage == null) {
                            errorMessage = "Unknown error";
                        }
                        Log.w(TAG, errorMessage);
                    }

                    // Marks the URL as handled, so shouldOverrideUrlLoading does not load it.
                    result = true;
                    onDone(errorMessage, success);
                }
            }

            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setSupportProgressBarIndeterminateVisibility(true);
            checkForOnDone(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }
}
