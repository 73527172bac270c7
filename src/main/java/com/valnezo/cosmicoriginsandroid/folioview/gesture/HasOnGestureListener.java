/*
 * Read once per down event when the chain is built; returning null keeps the view out of that
 * gesture.
 */
package com.valnezo.cosmicoriginsandroid.folioview.gesture;

/**
 * A view that takes part in the gestures of the folio view. The FolioViewGestureListener hands
 * each gesture starting over the view to the listener it gives.
 */
public interface HasOnGestureListener
{
	OnGestureListener getOnGestureListener();
}
