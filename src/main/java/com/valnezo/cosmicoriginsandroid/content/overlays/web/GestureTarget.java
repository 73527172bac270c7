package com.valnezo.cosmicoriginsandroid.content.overlays.web;

/**
 * An identifier used to indicate which component of the WebOverlayView
 * is the intended target of a gesture.
 */
public enum GestureTarget {

	/// The WebView targeted by the gesture.
	WEBVIEW,
	
	/// The central <code>FolioViewGestureDetector</code> targeted by the gesture.
	CENTRAL,
	
	/// Used when a gesture is ongoing and the target has yet to be decided upon
	/// or must be resolved after the gesture has been completed.
	UNKNOWN;
}
