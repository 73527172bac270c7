/*
 * Holds hyperlink overlay start events until the reader leaves the view they occurred in, then
 * sends each one back to the handler rewritten as FOLIO_OVERLAY_STOP. monitorContentView detects
 * leaving by comparing the new view with the first held event. App close and folio activity
 * finishing flush all held events without any comparison. initWithHandler must run first, because
 * it creates the list that the other methods use.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.OverlayType;
import com.valnezo.cosmicoriginsandroid.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor {
    private Signal.Handler<TrackEvent> _handler = null;

    private List<TrackEvent> hyperlinkOverlayEvents;

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
    }

    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;
            hyperlinkOverlayEvents = new LinkedList<TrackEvent>();
        }
    }

    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // Other overlay types are never held, so they get no stop event here.
        if (trackEvent.overlayType == OverlayType.HYPERLINK)
            hyperlinkOverlayEvents.add(trackEvent);
    }

    public void monitorContentView(TrackEvent trackEvent) {
        if (hyperlinkOverlayEvents.size() != 0) {
            TrackEvent firstOverlayEvent = hyperlinkOverlayEvents.get(0);
            //for portrait layout, only check for folio and stack IDs to find differences
            boolean noChangeInFolioAndStackPositionOnPortrait = firstOverlayEvent.folioFulfillmentId.equals(trackEvent.folioFulfillmentId) &&
                    firstOverlayEvent.stackId.equals(trackEvent.stackId);
            //for horizontal layout, also check for differences in screen ID before generating stop events
            boolean noChangeInScreenOnHorizontal = !(trackEvent.folioLayoutType == LayoutType.HORIZONTAL) ||
                    firstOverlayEvent.screenId.equals(trackEvent.screenId);

            // A change of folio or stack flushes in any layout; a change of screen flushes only in
            // horizontal layouts. Example: in a vertical layout, scrolling from screen 0 to screen
            // 2 of the same stack keeps the overlays held.
            if (!noChangeInFolioAndStackPositionOnPortrait || !noChangeInScreenOnHorizontal)
                dispatchOverlayStoppedEvents(trackEvent);
        }
    }

    public void monitorAppClose(TrackEvent trackEvent) {
        dispatchOverlayStoppedEvents(trackEvent);
    }

    public void monitorFolioActivityIsFinishing(TrackEvent trackEvent) {
        dispatchOverlayStoppedEvents(trackEvent);
    }

    private void dispatchOverlayStoppedEvents(TrackEvent trackEvent) {
        for (TrackEvent overlayEvent : hyperlinkOverlayEvents) {
            //change the list to contain FOLIO_OVERLAY_STOP event
            overlayEvent.eventTypes.clear();
            overlayEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            //update network status and orientation using current event snapshot
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(overlayEvent, trackEvent);

            //dispatch
            _handler.onDispatch(overlayEvent);
        }
        hyperlinkOverlayEvents.clear();
    }
}
