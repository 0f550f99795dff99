/*
 * Stand-in for the Localytics Android client's LocalyticsSession (com.localytics.android), which
 * no package registry serves. It sends nothing: it keeps and logs what the app tells it, so that
 * tests can read the screens and events tagged.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocalyticsSession implements SessionInterface {
  private static final String TAG = "LocalyticsSession";

  /** One tagged event: its name and its attributes (null when it had none). */
  public static class Event {
    public final String name;
    public final Map<String, String> attributes;

    Event(String name, Map<String, String> attributes) {
      this.name = name;
      this.attributes = attributes;
    }

    @Override
    public String toString() {
      return attributes == null ? name : name + " " + attributes;
    }
  }

  private static LocalyticsSession sLastSession;

  public final String key;
  public final List<String> screens = Collections.synchronizedList(new ArrayList<String>());
  public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
  public volatile boolean isOpen;
  public volatile int uploads;

  public LocalyticsSession(Context context, String key) {
    this.key = key;
    Log.i(TAG, "session created with key " + key);
    synchronized (LocalyticsSession.class) {
      sLastSession = this;
    }
  }

  /** The session made last in this process, or null. */
  public static synchronized LocalyticsSession getLastSession() {
    return sLastSession;
  }

  public void open() {
    isOpen = true;
    Log.i(TAG, "open");
  }

  public void close() {
    isOpen = false;
    Log.i(TAG, "close");
  }

  public void upload() {
    uploads++;
    Log.i(TAG, "upload");
  }

  public void tagEvent(String event) {
    tagEvent(event, null);
  }

  public void tagEvent(String event, Map<String, String> values) {
    Event e = new Event(event, values);
    events.add(e);
    Log.i(TAG, "event: " + e);
  }

  public void tagScreen(String screen) {
    screens.add(screen);
    Log.i(TAG, "screen: " + screen);
  }
}
