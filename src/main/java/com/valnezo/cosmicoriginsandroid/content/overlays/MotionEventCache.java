package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.view.MotionEvent;

/**
 * Defines behaviors of a cache for interesting MotionEvents.
 */
public interface MotionEventCache {

	/**
	 * Gets and consumes the most recent MotionEvent indicating that the
	 * user has pressed down on the screen.
	 *
	 * @return The last down MotionEvent, or null if a down MotionEvent has not occurred since the last consumption.
	 */
	public MotionEvent retrieveLatestDownEventForConsumption();

	/**
	 * Gets and consumes the most recent MotionEvent indicating that the
	 * user has let go of the screen.
	 *
	 * @return The last up MotionEvent, or null if an up MotionEvent has not occurred since the last consumption.
	 */
	public MotionEvent retrieveLatestUpEventForConsumption();
}
