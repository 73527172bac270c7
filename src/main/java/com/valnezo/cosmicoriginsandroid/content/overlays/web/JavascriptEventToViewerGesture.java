package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.overlays.MotionEventCache;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Converts JavaScript events into view-able gestures after first determining
 * whether or not the events were previously consumed. This handler attempts to
 * empirically determine whether or not a "click" or "tap" event should be consumed by the
 * web overlay container rather than being passed to its containing view.
 * 
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

	/// Members ///
	private boolean _downEventSent;
	private final MotionEventCache _eventCache;
    /**
     * Set when a mousedown was consumed by the page. It stays set until the next mouseup, so the
     * whole tap stays with the page even if the mouseup itself is not consumed.
     */
    private boolean _jsConsumed;

	/// Dependencies ///
	@Inject FolioViewGestureDetector _centralGestureDetector;

	JavascriptEventToViewerGesture(MotionEventCache eventCache) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_downEventSent = false;
        _jsConsumed = false;
		_eventCache = eventCache;
	}

    /**
     * Only "mousedown" and "mouseup" are acted on, and other types are ignored. A tap reaches the
     * central detector only when neither its mousedown nor its mouseup was consumed.
     */
    public void onJSEvent(String type, int x, int y, boolean consumed) {
        if("mousedown".equals(type)) {
            if (consumed) {
                _jsConsumed = true;
            }
        }
        if ("mouseup".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling mouseup so resetting. consumed? %s", consumed);
            if(consumed || _jsConsumed) {
                // If consumed is set in the  mouseup event, this one wins for sure. Leave nothing to computations
            } else {
                // Flush the down event, if we haven't yet
                if(!_downEventSent){
                    MotionEvent downEvent = _eventCache.retrieveLatestDownEventForConsumption();
                    sendTouchEvent(downEvent);
                }
                // Flush the up event
                MotionEvent upEvent = _eventCache.retrieveLatestUpEventForConsumption();
                sendTouchEvent(upEvent);
            }
			// Reset
			_downEventSent = false;
            _jsConsumed = false;
		}
	}

	private void sendTouchEvent(final MotionEvent event) {
		if(event != null) {
			// The JavaScript bridge calls in on a background thread, so dispatch to the detector
			// is posted to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.JS_BRIDGE,
							"Now sending MotionEvent[%d] w/ action=%d. [%f, %f]",
							event.hashCode(), event.getAction(),
							event.getX(), event.getY());
					_centralGestureDetector.onTouchEvent(event);
					// The cached event is recycled once the detector has handled it, so it must
					// not be used after being sent.
					event.recycle();
				}
			});
		}
	}
}
