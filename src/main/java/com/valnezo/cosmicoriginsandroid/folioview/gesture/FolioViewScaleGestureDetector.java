/*
 * Used in place of a plain ScaleGestureDetector so pinch detection in the folio view always runs
 * with quick scale turned off, reporting to the given listener.
 */
package com.valnezo.cosmicoriginsandroid.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Detects pinches in the folio view and reports them to the folio view gesture listener, which
 * hands them to the zoomable view under the fingers.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

	public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
		super(context, listener);
		// A double tap followed by a drag is not a zoom here; double taps go to the views.
		setQuickScaleEnabled(false);
	}
}
