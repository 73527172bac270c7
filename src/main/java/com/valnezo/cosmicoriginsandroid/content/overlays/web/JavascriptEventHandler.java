package com.valnezo.cosmicoriginsandroid.content.overlays.web;

/**
 * A handler for JavaScript events in the document.
 *
 */
public interface JavascriptEventHandler {

	/**
	 * Handler for JavaScript events in the document.
	 * 
	 * @param type
	 *            The type of desired motion event -- e.g., "mousedown",
	 *            "mouseup", etc.
	 * @param x
	 *            The x-position of the desired motion event.
	 * @param y
	 *            The y-position of the desired motion event.
	 * @param consumed 
	 * 			  True if the JavaScript consumed the event.
	 */
	public void onJSEvent(String type, int x, int y, boolean consumed);
}
