/*
 * Base screen for pages shown in a WebView, which subclasses extend through onPageStarted,
 * onPageFinished and onReceivedError. onCreate turns JavaScript on and form and password saving
 * off. It sets a user agent made of the app's own string plus the WebView's webkit token, and adds
 * a script bridge through which pages can read the app version or close the screen. Links to hosts
 * other than the base URL's host open in an external viewer. Cookies are cleared on each resume
 * and history on each pause, and the back key skips blank and duplicate history entries before
 * falling back to the normal back behaviour.
 */
package com.calmevia.FireDrill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmevia.FireDrill.analytics.TrackableScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class WebActivity extends BaseActivity implements TrackableScreen {	
	private static final String TAG = "WebActivity";
	/**
	 * Created in onCreate, so the lifecycle and back-key methods below rely on it already
	 * existing.
	 */
	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		mWebView = new WebView(this);
		
		WebViewClient webClient = new FDWebViewClient();
		mWebView.setWebViewClient(webClient);

		WebChromeClient webChromeClient = new FDWebChromeClient();
		mWebView.setWebChromeClient(webChromeClient);
		
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        
        // Use the app's user agent, keeping only the webkit token
        // from WebView's default user agent.
        String sysUserAgent = mWebView.getSettings().getUserAgentString();
        // The greedy prefix makes the match take the last webkit token. For
        // "...AppleWebKit/537.36..." the word boundary forces group 1 to start at "Apple", and the
        // final \w* stops at the dot, giving "AppleWebKit/537".
        Pattern p = Pattern.compile("^.*(\\b\\w*webkit\\/\\w*\\b).*$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(sysUserAgent);
        String newUserAgent = FDHttpClient.getUserAgentString(this);
        // With no webkit token, the app's user agent is used unchanged.
        if(m.matches()) {
        	newUserAgent = newUserAgent + " "+ m.group(1);
        }
        mWebView.getSettings().setUserAgentString(newUserAgent);
        
		// Pages call FDInterface's methods through the global fireDrill object, which depends on
		// JavaScript being enabled above.
		mWebView.addJavascriptInterface(new FDInterface(), "fireDrill");
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Every cookie is removed on each resume, so each visit starts without a stored session.
		cookieManager.removeAllCookie();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// After returning, back navigation covers only pages loaded since this pause.
		mWebView.clearHistory();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed only when goBack found an earlier real page; otherwise the activity's
	    // default back handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && goBack()) {
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	protected boolean goBack() {
		int page = getPreviousRealPage();
		if(page != 0) {
			// A negative offset moves back that many history entries.
			mWebView.goBackOrForward(page);
            return true;
		}
		
		return false;
	}
	
	// Returns the negative offset to the previous page that is neither about:blank
	// nor the current url, or 0 if there is none.
	private int getPreviousRealPage() {
        int page = 0;
        
        if(mWebView.canGoBack()) {
        	WebBackForwardList list = mWebView.copyBackForwardList();
        	String currentPage = list.getCurrentItem().getUrl();
        	
        	page--;
	        // Example: with history [A, about:blank, B, B] and the current index 3 on B, offset -1
	        // is B (the same as the current page), -2 is blank, and -3 is A, where the loop stops
	        // and -3 is returned. If the scan passes index 0 without a match, the result is reset
	        // to 0 below.
	        while(page + list.getCurrentIndex() >= 0) {
	        	WebHistoryItem nextItem = list.getItemAtIndex(page + list.getCurrentIndex());
	        	String nextItemString = nextItem.getUrl();
	        	if(!nextItemString.equals("about:blank") && !nextItemString.equals(currentPage)) {
	        		break;
	        	}
	        		
	        	page--;
	        }
	        
	        if(page + list.getCurrentIndex() < 0) {
	        	page = 0;
	        }
        }
        
        return page;
	}
	
	class FDWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,  String url) {
    		// Links on the app's own site load in this WebView; any other site opens in the browser,
    		// away from the page scripts' bridge.
    		Uri uri = Uri.parse(url);
    		// Hosts are compared exactly, so a subdomain of the base host counts as another site.
    		if (!Uri.parse(Constants.BASE_URL).getHost().equals(uri.getHost())) {
    			startActivity(new Intent(Intent.ACTION_VIEW, uri));
    			return true;
    		}
    		view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl)
	    {
			// Forwarded so that subclasses can override the reaction; the default finishes on
			// network errors only.
			WebActivity.this.onReceivedError(errorCode);
	    }
		
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			WebActivity.this.onPageStarted();
		}
		
		@Override
		public void onPageFinished (WebView view, String url) {
			WebActivity.this.onPageFinished();
		}
	}

	class FDWebChromeClient extends WebChromeClient {
		@Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.i(TAG, "Console message: " + consoleMessage.message());
			// Returning true marks the message as handled once it has been logged at info level.
			return true;
	    }
		
		@Override
	    public boolean onJsConfirm(WebView view, String url, String message, final JsResult r) {
            // The page's confirm() call waits until a button calls confirm or cancel on r, and
            // setCancelable(false) means the dialog cannot be dismissed without an answer.
            AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
            builder.setMessage(message)
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.web_activity_confirm_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   r.confirm();
                           dialog.dismiss();
                       }
                   })
                   .setNegativeButton(getString(R.string.web_activity_confirm_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   r.cancel();
                           dialog.dismiss();
                       }
                   });

            AlertDialog alert = builder.create();
            alert.show();
            
            return true;
	    }
	}
	
	/**
	 * Reached when page script calls fireDrill.finish(); the post runs finish on mHandler's thread
	 * rather than the caller's.
	 */
	public void onWebViewDone() {
		// Finish on the handler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				WebActivity.this.finish();
			}
		});
	}
	
	class FDInterface {
		public void finish() {
			onWebViewDone();
		}
		
		public String getVersion() {
			// Returned as-is when the package lookup throws.
			String version = "unknown";
			
			try {
			    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			    version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			return version;
		}
	}
	
	protected void onPageStarted() {}
	protected void onPageFinished() {}
	
	/**
	 * Only connect, host-lookup, I/O and timeout errors count; any other error code leaves the
	 * page showing.
	 */
	public static boolean isNetworkError(int errorCode) {
		return errorCode == WebViewClient.ERROR_CONNECT ||
		   		errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
		   		errorCode == WebViewClient.ERROR_IO ||
		   		errorCode == WebViewClient.ERROR_TIMEOUT;
	}
	
	protected void onReceivedError(int errorCode) {
		// Dismiss the view on network errors.
		if(isNetworkError(errorCode)) {
			// The launching activity gets WEB_NETWORK_ERROR_RESULT as the result code, which tells
			// a network failure apart from a normal finish.
			setResult(WEB_NETWORK_ERROR_RESULT);
			finish();
		}
	}
}
