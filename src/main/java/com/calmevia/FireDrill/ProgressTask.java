/*
 * Runs background work behind a modal spinner dialog that cannot be cancelled: onPreExecute shows
 * the dialog, each progress update replaces its message with a string resource, and onPostExecute
 * dismisses it. Subclasses supply doInBackground, which returns a Bundle.
 */
package com.calmevia.FireDrill;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public abstract class ProgressTask extends AsyncTask<Void, Integer, Bundle> {
    private ProgressDialog mProgressDialog = null;
    private final Context mContext;
    /**
     * True only while the dialog is in a window, so dismiss is called only on a dialog that is
     * actually showing.
     */
    private boolean mAttached;

    public ProgressTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext) {
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                mAttached = true;
            }

            public void onDetachedFromWindow() {
                mAttached = false;
                super.onDetachedFromWindow();
            }
        };
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... messageId) {
        // Only the first published value is used, as a string resource id.
        mProgressDialog.setMessage(mContext.getString(messageId[0]));
    }

    @Override
    protected void onPostExecute(Bundle results) {
        if (mAttached) {
            mProgressDialog.dismiss();
        }
    }
}
