package com.calmevia.FireDrill;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.calmevia.FireDrill.uploader.UploaderService;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A photo source linked to the account. The account provider keeps one object per id and updates
 * it in place through updateFrom, which tells the change listeners, each on its own handler.
 */
public class ConnectedSource {

  public interface ChangeListener {
    public void onSourceChanged(ConnectedSource source);
    public Handler getHandler();
  }

  public String id;
  public String login;
  public String name;
  public String type;
  public boolean isAggregator;
  /** For an aggregator: whether it has finished collecting the photos. */
  public boolean aggregated;
  public boolean hasError;
  /** Whether percent is known; without it the progress is indeterminate. */
  public boolean hasTotal;
  /** Aggregation progress, 0 to 100. */
  public double percent;
  public long totalPhotos;
  public long totalGroups;
  /** Seconds since the epoch; negative when the source has never synced. */
  public long lastSyncTime = -1;
  /** The uploader id of the device that created this source, for an uploader source. */
  public String rid;

  private final ArrayList<ChangeListener> mListeners = new ArrayList<ChangeListener>();

  /**
   * Reads one JSON object. Keys read: "id", "login", "name", "type", "rid" (strings),
   * "is_aggregator", "aggregated", "has_error", "has_total" (booleans), "percent" (number),
   * "total_photos", "total_groups", "last_sync_time" (integers, the last in seconds). Other keys
   * are skipped, and missing or null values keep their defaults.
   */
  public static ConnectedSource fromJSON(JsonReader reader) throws IOException {
    ConnectedSource source = new ConnectedSource();

    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
      } else if (key.equals("id")) {
        source.id = reader.nextString();
      } else if (key.equals("login")) {
        source.login = reader.nextString();
      } else if (key.equals("name")) {
        source.name = reader.nextString();
      } else if (key.equals("type")) {
        source.type = reader.nextString();
      } else if (key.equals("rid")) {
        source.rid = reader.nextString();
      } else if (key.equals("is_aggregator")) {
        source.isAggregator = reader.nextBoolean();
      } else if (key.equals("aggregated")) {
        source.aggregated = reader.nextBoolean();
      } else if (key.equals("has_error")) {
        source.hasError = reader.nextBoolean();
      } else if (key.equals("has_total")) {
        source.hasTotal = reader.nextBoolean();
      } else if (key.equals("percent")) {
        source.percent = reader.nextDouble();
      } else if (key.equals("total_photos")) {
        source.totalPhotos = reader.nextLong();
      } else if (key.equals("total_groups")) {
        source.totalGroups = reader.nextLong();
      } else if (key.equals("last_sync_time")) {
        source.lastSyncTime = reader.nextLong();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();

    return source;
  }

  /**
   * This device's uploader id, made on first use and kept in the uploader preferences.
   */
  public static synchronized String getUploaderRid(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(UploaderService.PREFS_NAME,
        Context.MODE_PRIVATE);
    String rid = prefs.getString(UploaderService.PREFS_RID, null);
    if (rid == null) {
      rid = UUID.randomUUID().toString();
      prefs.edit().putString(UploaderService.PREFS_RID, rid).commit();
    }
    return rid;
  }

  /**
   * Whether this is the uploader source this device created. A device that never made an
   * uploader id has none.
   */
  public boolean isLocalUploader(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(UploaderService.PREFS_NAME,
        Context.MODE_PRIVATE);
    String localRid = prefs.getString(UploaderService.PREFS_RID, null);
    return rid != null && rid.equals(localRid);
  }

  /**
   * Copies every field but the id from other. Returns whether anything changed, and then tells
   * the listeners.
   */
  public boolean updateFrom(ConnectedSource other) {
    boolean changed = !TextUtils.equals(login, other.login)
        || !TextUtils.equals(name, other.name)
        || !TextUtils.equals(type, other.type)
        || !TextUtils.equals(rid, other.rid)
        || isAggregator != other.isAggregator
        || aggregated != other.aggregated
        || hasError != other.hasError
        || hasTotal != other.hasTotal
        || percent != other.percent
        || totalPhotos != other.totalPhotos
        || totalGroups != other.totalGroups
        || lastSyncTime != other.lastSyncTime;

    if (changed) {
      login = other.login;
      name = other.name;
      type = other.type;
      rid = other.rid;
      isAggregator = other.isAggregator;
      aggregated = other.aggregated;
      hasError = other.hasError;
      hasTotal = other.hasTotal;
      percent = other.percent;
      totalPhotos = other.totalPhotos;
      totalGroups = other.totalGroups;
      lastSyncTime = other.lastSyncTime;

      synchronized (mListeners) {
        for (ChangeListener listener : mListeners) {
          notifyListener(listener);
        }
      }
    }

    return changed;
  }

  /**
   * The new listener is told the current state on its handler, then every later change.
   */
  public void addChangeListener(ChangeListener listener) {
    synchronized (mListeners) {
      mListeners.add(listener);
    }
    notifyListener(listener);
  }

  public void removeChangeListener(ChangeListener listener) {
    synchronized (mListeners) {
      mListeners.remove(listener);
    }
  }

  /**
   * Posts onSourceChanged to the listener's handler; a listener removed before it runs is not
   * called.
   */
  private void notifyListener(final ChangeListener listener) {
    listener.getHandler().post(new Runnable() {
      public void run() {
        synchronized (mListeners) {
          if (!mListeners.contains(listener)) {
            return;
          }
        }
        listener.onSourceChanged(ConnectedSource.this);
      }
    });
  }
}
