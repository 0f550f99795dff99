/*
 * Shows one web page in a full-screen WebView fragment, with the URL and optional extra HTTP
 * headers taken from the intent extras. The activity adds the fragment only on first creation and
 * passes its extras on as arguments. The fragment builds the view and the header map in
 * onCreateView, loads the page in onResume and swaps in about:blank in onPause, so each resume
 * reloads the URL.
 */
package com.calmevia.FireDrill;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class SimpleWebActivity extends SherlockFragmentActivity {
    public static final String PARAM_URL = "param_url";
    public static final String PARAM_HEADERS = "param_headers";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new SimpleWebFragment();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public static class SimpleWebFragment extends SherlockFragment {
        private final Map<String, String> mHeaders = new HashMap<String, String>();
        private WebView mWebView;
        private String mURL;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mWebView = new WebView(getActivity());
            mURL = getArguments().getString(PARAM_URL);
            mWebView.setWebViewClient(new WebViewClient(){

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false keeps followed links loading inside this WebView.
                    return false;
                }
            });

            Bundle headers = getArguments().getBundle(PARAM_HEADERS);
            if (headers != null) {
                // Copies the header bundle into the map passed to loadUrl; a rerun of onCreateView
                // overwrites the same keys.
                for (String key: headers.keySet()) {
                    mHeaders.put(key, headers.getString(key));
                }
            }

            return mWebView;
        }

        @Override
        public void onResume() {
            super.onResume();

            mWebView.loadUrl(mURL, mHeaders);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Blanking the page stops its content while paused; onResume loads the URL again.
            mWebView.loadUrl("about:blank");
        }

    }

}
