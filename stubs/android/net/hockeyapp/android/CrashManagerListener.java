/*
 * Stand-in for HockeyApp's CrashManagerListener (net.hockeyapp.android), which no package
 * registry serves. Only the two methods the app overrides; each returns null unless overridden.
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {

  /** The user id sent with a crash report. */
  public String getUserID() {
    return null;
  }

  /** The description sent with a crash report. */
  public String getDescription() {
    return null;
  }
}
