package com.valnezo.cosmicoriginsandroid.folioview.gesture;

/**
 * Interface for views that want to forcibly remain visible even if they are no
 * longer in the viewport. For example, overlays wish to remained visible while
 * they are playing back a video, even if the location of the media is no longer
 * in the viewport. The VisibilityOverride allows a view to delay its
 * non-visibility. Note that just implementing this interface by itself does not
 * change visibility. A controller should check the override status before
 * hiding a view.
 * 
 */
public interface VisibilityOverrider
{
	/**
	 * True keeps the view shown even when it is outside the viewport; false allows the controller
	 * to hide it.
	 */
	public boolean actingVisible();
}
