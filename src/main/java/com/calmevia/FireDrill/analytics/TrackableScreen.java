/*
 * Implemented by screens that give a name string for analytics tracking.
 */
package com.calmevia.FireDrill.analytics;

public interface TrackableScreen {
	
	public String getAnalyticsScreen();

}
