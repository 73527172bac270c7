package com.valnezo.cosmicoriginsandroid.content.overlays;

import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.model.Article;

/**
 * Defines the behaviors of an overlay view object.
 */
public interface IOverlayView extends IContent {

	/**
	 * Gets the Article data object that this overlay is rendering.
	 */
	Article getArticle();

	/**
	 * Gets the Overlay data object that this View is the visual manifestation of.
	 */
	Overlay getData();

	/**
	 * Re-initializes the view to appear as it had when first constructed.
	 */
	void resetToInitialState();

	/**
	 * Called when it is time to fully initialize the OverlayView.
	 */
	void postInitialize();
}
