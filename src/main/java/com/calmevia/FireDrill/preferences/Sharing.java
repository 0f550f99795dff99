package com.calmevia.FireDrill.preferences;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.calmevia.FireDrill.uploader.Uploader;
import com.calmevia.FireDrill.uploader.UploaderService;

import java.util.ArrayList;

/**
 * The share target for images (ACTION_SEND and ACTION_SEND_MULTIPLE). It starts and binds
 * UploaderService, hands every shared image to the Uploader, unbinds and finishes. The account
 * provider enables this component only while an uploader source exists.
 */
public class Sharing extends Activity {
  private static final String TAG = "Sharing";

  private final ArrayList<Uri> mUris = new ArrayList<Uri>();
  private boolean mBound;

  private final ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service's binder is the Uploader itself.
      Uploader uploader = (Uploader) binder;
      for (Uri uri : mUris) {
        uploader.uploadUri(uri, getMimeType(uri));
      }
      unbind();
      finish();
    }

    public void onServiceDisconnected(ComponentName className) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String action = intent.getAction();
    if (Intent.ACTION_SEND.equals(action)) {
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) {
        mUris.add(uri);
      }
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      ArrayList<Parcelable> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (uris != null) {
        for (Parcelable uri : uris) {
          if (uri instanceof Uri) {
            mUris.add((Uri) uri);
          }
        }
      }
    }

    if (mUris.isEmpty()) {
      Log.w(TAG, "Nothing to share in " + intent);
      finish();
      return;
    }

    // Started as well as bound, so that the service and the waiting items outlive the unbind; it
    // ends itself once its Uploader is Stopped.
    startService(new Intent(this, UploaderService.class));
    mBound = bindService(new Intent(this, UploaderService.class), mConnection,
        Context.BIND_AUTO_CREATE);
    if (!mBound) {
      Log.w(TAG, "Can't bind the uploader service");
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    unbind();
    super.onDestroy();
  }

  private void unbind() {
    if (mBound) {
      unbindService(mConnection);
      mBound = false;
    }
  }

  /**
   * The type the content resolver reports for the uri, else the type of the share intent.
   */
  private String getMimeType(Uri uri) {
    String mimeType = getContentResolver().getType(uri);
    return mimeType != null ? mimeType : getIntent().getType();
  }
}
