package com.localytics.android;

import java.util.Map;

/**
 * Declares the session lifecycle and tagging calls but enforces no call order or null checks; each
 * implementation decides how out-of-order or null input behaves.
 */
public interface SessionInterface 
{
	/** Start the session. */
	public abstract void open();
	/** Close the session. */
	public abstract void close();
	/** Upload the session for delivery to the server. */
	public abstract void upload();
	/** 
	 * Add an event to the session, with no attributes.
	 * @param event The name of the event.
	 */
	public abstract void tagEvent(String event);
	/** 
	 * Add an event to the session, with attributes.
	 * @param event The name of the event.
	 * @param values The attributes to attach to the event.
	 */
	public abstract void tagEvent(String event, Map<String, String> values);
	/**
	 * Add a screen to the flow tag.
	 * @param screen The name of the screen.
	 */
	public abstract void tagScreen(String screen);
}
