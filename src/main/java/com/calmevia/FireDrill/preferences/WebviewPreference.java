/*
 * Preference whose row embeds a WebView showing the page at a set URL, with JavaScript enabled and
 * a transparent background. setUrl works before or after the view exists: the URL is stored and
 * loaded when the view is created, or loaded at once if the view already exists. Navigation to any
 * other URL is handed to an external ACTION_VIEW activity.
 */
package com.calmevia.FireDrill.preferences;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmevia.FireDrill.R;

public class WebviewPreference extends Preference {
    private String mUrl;
    private WebView mWebView;

    public WebviewPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public WebviewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout must contain a WebView with id webview, because onCreateView uses it without
        // a null check.
        setLayoutResource(R.layout.webview_preference);
    }

    @Override
       protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        mWebView = (WebView)view.findViewById(R.id.webview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Clearing the drawable as well lets the row's own background show through.
        mWebView.setBackgroundDrawable(null);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
                /*
                 * Links other than the preference's own URL are opened
                 * in an external browser instead of inside this view
                 */
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled;
                 
                    // Only an exact string match stays in the view, so the same page with an added
                    // fragment opens outside. While mUrl is null, every link opens outside.
                    if (url.equals(mUrl)) {
                        handled = false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                        handled = true;
                    }

                    return handled;
                }
            });

        // Loads a URL set before the view existed, and reloads it whenever the row view is
        // recreated.
        if (mUrl != null)
            mWebView.loadUrl(mUrl);

        return view;
    }

    public void setUrl(String url) {
        mUrl = url;
        if (mWebView != null)
            mWebView.loadUrl(url);
    }
}
