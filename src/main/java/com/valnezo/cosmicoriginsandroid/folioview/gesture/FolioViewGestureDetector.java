package com.valnezo.cosmicoriginsandroid.folioview.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Overrides the normal gesture detector so as to avoid long-press events being
 * triggered.
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector {
	private FolioViewScaleGestureDetector _scaleGestureDetector;
	private FolioViewGestureListener _gestureListener;

	@Inject
	public FolioViewGestureDetector(Context context, FolioViewGestureListener listener) {
		super(context, listener);
		if (listener == null)
			throw new IllegalArgumentException("Listener must not be null.");
		// Long-press never fires from this detector.
		setIsLongpressEnabled(false);
		_gestureListener = listener;
		// The scale detector shares the listener, so pinch and ordinary gestures report to the
		// same object.
		_scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Let scale gesture detector react
		_scaleGestureDetector.onTouchEvent(ev);
		boolean retval = false;
		// set return value. if the event is being processed we need to return true or the event will be given to the next
		// ancestor
		if (_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2) {
			// During a two-finger pinch the base detector is skipped, so no tap or fling fires
			// mid-pinch.
			retval = true;
		} else {
			retval = super.onTouchEvent(ev);
		}
		// On release, the listener's onUp result replaces the value set above.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			retval = _gestureListener.onUp(ev);
		}
		return retval;
	}
}
