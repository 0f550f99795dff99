/*
 * Fetches the EULA version string over HTTP through the shared account provider and keeps it in a
 * static cache. Once a fetch succeeds, later calls return the cached string without another
 * request.
 */
package com.calmevia.FireDrill.authenticator;

import android.content.Context;
import android.util.Log;

import com.calmevia.FireDrill.GemstoneAccountProvider;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class EULA {
    private static final String TAG = "EULA";

    /**
     * Stays null until a 200 response arrives, so a failed fetch is tried again on the next call.
     */
    private static String sVersion;

    public static String fetchVersion(Context context) {
    	if (sVersion != null) {
    		return sVersion;
    	}
    	
        try {
	        GemstoneAccountProvider gap =
	            GemstoneAccountProvider.getAppInstance(context);
	        HttpGet httpGet = new HttpGet("http://app.example/legal/eula.version.txt");
	        HttpResponse response = gap.runRequest(httpGet);
	        int status = response.getStatusLine().getStatusCode();
	        if (status == 200) {
	            String responseString = EntityUtils.toString(response.getEntity());
	            sVersion = responseString.trim();
	        } else {
                Log.e(TAG, "Error when fetching EULA version " + status);
                httpGet.abort();
	        }
        } catch (IOException e) {
            Log.e(TAG, "Could not fetch EULA version: " + e.getMessage());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Null when no fetch has succeeded yet, whether from a non-200 status or an exception.
        return sVersion;
    }
}
