package com.valnezo.cosmicoriginsandroid.content.overlays;

import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;

/**
 * Defines the behaviors of an object that stores persistent data for an overlay.
 *
 */
public interface IOverlayDataStore {

	/**
	 * Retrieves the data corresponding to a given <see cref="Overlay" /> object.
	 */
	public Object retrieveDataForOverlay(Overlay overlay);

	/**
	 * Stores data for a given <see cref="Overlay" /> object.
	 */
	public void storeDataForOverlay(Overlay overlay, Object data);
}
