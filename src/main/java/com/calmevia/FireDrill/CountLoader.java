package com.calmevia.FireDrill;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.calmevia.FireDrill.provider.GemstoneContentProvider;

/**
 * A CursorLoader that can also count every row its query matches. Subclasses call getCount from
 * loadInBackground and keep the result in count.
 */
public class CountLoader extends CursorLoader {
  public int count;

  private String[] mCountProjection;

  public CountLoader(Context context) {
    super(context);
  }

  /**
   * The projection of the count query; its first column of the first row is the count, for
   * example "COUNT(*)".
   */
  public void setCountProjection(String[] countProjection) {
    mCountProjection = countProjection;
  }

  /**
   * Runs the count query on the calling thread: the loader's uri without its offset and limit
   * parameters, with the loader's selection. Returns 0 when the query gives no row.
   */
  public int getCount() {
    Cursor cursor = getContext().getContentResolver().query(withoutWindow(getUri()),
        mCountProjection, getSelection(), getSelectionArgs(), null);
    int result = 0;
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          result = cursor.getInt(0);
        }
      } finally {
        cursor.close();
      }
    }
    return result;
  }

  private static Uri withoutWindow(Uri uri) {
    Uri.Builder builder = uri.buildUpon().clearQuery();
    for (String name : uri.getQueryParameterNames()) {
      if (!name.equals(GemstoneContentProvider.QUERY_OFFSET)
          && !name.equals(GemstoneContentProvider.QUERY_LIMIT)) {
        for (String value : uri.getQueryParameters(name)) {
          builder.appendQueryParameter(name, value);
        }
      }
    }
    return builder.build();
  }
}
