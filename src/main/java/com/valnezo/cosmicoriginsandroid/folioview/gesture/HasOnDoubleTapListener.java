/*
 * The listener is fetched once per gesture, on the down event; a null return leaves the view out
 * of tap handling.
 */
package com.valnezo.cosmicoriginsandroid.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that handles taps in the folio view. The FolioViewGestureListener offers each tap over
 * the view to the listener it gives, innermost view first.
 */
public interface HasOnDoubleTapListener
{
	GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
