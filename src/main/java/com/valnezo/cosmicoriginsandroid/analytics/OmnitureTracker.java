/*
 * Receives analytics events as a signal handler and turns them into calls on a
 * CustomAppMeasurement instance. Events are dropped until one whose first type is INIT carries an
 * activity and creates that instance. After that, onDispatch routes each listed event type to a
 * handler. Content-level handlers fill the eVar/prop slots and call track, while application-level
 * handlers call trackLink. State kept across calls includes a per-download map, which stops
 * download start, fail and complete from being reported twice. It also includes the last content
 * view, which is replayed when the folio view activity starts again after an app close.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.signal.Signal;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {

	@Inject AnalyticsAppStartCloseMonitor _appStateMonitor;
	@Inject AnalyticsOverlayTrackingMonitor _overlayMonitor;

	/**
	 * Link type passed to trackLink for every application-level event.
	 */
	public static final String LINK_TYPE_VALUE = "o";
	/**
	 * Highest eVar/prop slot. getEvarsList builds slots 0 to 75 and setEventData sends slots 1 to
	 * 75, so slot 0 is never sent.
	 */
	public static final int MAX_EVAR_NUMBER = 75;

	// eVar / prop indexes
	public static final int INDEX_EVENT_TYPE = 1;
	public static final int INDEX_APP_VERSION = 2;
	public static final int INDEX_PUBLICATION_ID = 3;
	public static final int INDEX_ISSUE_FULFILLMENT_ID = 4;
	public static final int INDEX_STACK_ID = 5;
	public static final int INDEX_SCREEN_ID = 6;
	public static final int INDEX_CONTENT_TITLE = 7;
	public static final int INDEX_OVERLAY_ID = 8;
	public static final int INDEX_OVERLAY_TYPE = 9;
	public static final int INDEX_ONLINE_STATUS = 10;
	public static final int INDEX_ORIENTATION = 11;
	public static final int INDEX_EVENT_CONTEXT = 12;
	/**
	 * Index 13 has no constant, and neither do 23, 24, 27 to 29 or 34 to 45; those slots stay null
	 * in getEvarsList and are sent as empty strings.
	 */
	public static final int INDEX_ISSUE_NAME = 14;
	public static final int INDEX_AD_TITLE = 15;
	public static final int INDEX_CONTENT_TYPE = 16;
	public static final int INDEX_STACK_TITLE = 17;
	public static final int INDEX_SEGMENT_ID = 18;
	public static final int INDEX_PURCHASE_TYPE = 19;
	public static final int INDEX_ERROR_TYPE = 20;
	public static final int INDEX_DOWNLOAD_STATE = 21;
	public static final int INDEX_SHARING_MODE = 22;
	public static final int INDEX_MARKETPLACE = 25;
	public static final int INDEX_VIDEO_NAME = 26;
	public static final int INDEX_VIEWER_VERSION = 30;
	public static final int INDEX_URL = 31;
	public static final int INDEX_URL_DESTINATION = 32;
	public static final int INDEX_VIEWER_TYPE = 33;
	/**
	 * Slots 46 to 50 carry the event's custom1 to custom5 values.
	 */
	public static final int INDEX_CUSTOM_1 = 46;
	public static final int INDEX_CUSTOM_2 = 47;
	public static final int INDEX_CUSTOM_3 = 48;
	public static final int INDEX_CUSTOM_4 = 49;
	public static final int INDEX_CUSTOM_5 = 50;

	public static final String ANALYTICS_PREFS = "AnalyticsPrefs";
	/**
	 * Compared with event.activityClassName to detect the folio view activity when an activity
	 * starts or is destroyed.
	 */
	public static final String FOLIOVIEW_ACTIVITY_NAME = "folioview.FolioActivity";
	public static final String OS_TYPE = "Android";
	/**
	 * Stays null until an INIT event with an activity arrives; onDispatch uses this to drop every
	 * other event that comes earlier.
	 */
	private CustomAppMeasurement _tracker = null;
	/**
	 * True from the folio view activity starting until it is destroyed; an app close schedules a
	 * replay only while this is set.
	 */
	private boolean _folioViewActivityStarted;
	/**
	 * Set by an app close during folio viewing and cleared by a new content view or by the folio
	 * view being destroyed; checked on the next folio view start.
	 */
	private boolean _needToSendLastContentViewEvent;
	/**
	 * Most recent content view event, kept across configuration changes and dropped when the folio
	 * view activity really finishes.
	 */
	private TrackEvent _lastContentViewEvent;
	/**
	 * Downloads in progress, keyed by folio fulfillment id. Hashtable throws NullPointerException
	 * on a null key, so download events need a non-null id.
	 */
	private Hashtable<String, FolioDownloadAnalyticsState> _activeDownloads = new Hashtable<String, FolioDownloadAnalyticsState>();

	@Inject
	public OmnitureTracker() {

	}

	@Override
	public void onDispatch(TrackEvent event) {
		// Passes a non-null event if the tracker exists or if the event's first type is INIT. For
		// example, an APP_START arriving before INIT is silently ignored.
		if (event != null && !(_tracker == null && event.eventTypes.get(0) != TrackEventType.INIT)) {
			// A multi-type event runs one handler per listed type, and each handler gets the whole
			// event. Types with no case below, such as FOLIO_AD_VIEW, are only logged.
			for (TrackEventType eventType : event.eventTypes) {
				DpsLog.d(DpsLogCategory.ANALYTICS,
						"Tracking event: " + eventType.toString() + " " + eventType.name());

				switch (eventType) {

				case INIT:
					handleOnInit(event);
					break;
				case ACTIVITY_START:
					handleActivityStart(event);
					break;
				case ACTIVITY_STOP:
					handleActivityStop(event);
					break;
				case ACTIVITY_DESTROYED:
					handleActivityDestroyed(event);
					break;
				case APP_START:
					handleAppStart(event);
					break;
				case APP_INSTALL:
					handleAppInstall(event);
					break;
				case APP_CLOSE:
					handleAppClose(event);
					break;
				// Both purchase stages share one handler; the currency code is set only when the
				// event's types include the completed purchase.
				case FOLIO_PURCHASE_START:
				case FOLIO_PURCHASE_COMPLETE:
					handleFolioPurchaseEvent(event);
					break;
				case FOLIO_DOWNLOAD_START:
					handleFolioDownloadStart(event);
					break;
				case FOLIO_DOWNLOAD_FAIL:
					handleFolioDownloadFail(event);
					break;
				case FOLIO_DOWNLOAD_RESUME:
					handleFolioDownloadResume(event);
					break;
				case FOLIO_DOWNLOAD_COMPLETE:
					handleFolioDownloadComplete(event);
					break;
				case FOLIO_CONTENT_VIEW:
					handleFolioContentView(event);
					break;
				case FOLIO_OVERLAY_START:
					handleFolioOverlayStart(event);
					break;
				case FOLIO_OVERLAY_STOP:
					handleFolioOverlayStopped(event);
					break;
				case CUSTOM:
					handleCustomEvent(event);
					break;
				}
			}
		}
	}

	/**
	 * Builds a 76-entry list indexed by eVar/prop number from the event's fields. Enum values are
	 * converted with toString, and absent values stay null.
	 */
	public static ArrayList<String> getEvarsList(TrackEvent event) {
		ArrayList<String> list = new ArrayList<String>();
		// adding null placeholders for index 0 to 75
		for (int i = 0; i <= MAX_EVAR_NUMBER; i++)
			list.add(i, null);
		// setting values directly on proper indexes.
		list.set(INDEX_EVENT_TYPE, event.getName());
		// For applicationVersion "3.2" and osVersion "4.4" this gives "3.2;Android-4.4".
		list.set(INDEX_APP_VERSION, event.applicationVersion + ";" + OS_TYPE + "-" + event.osVersion);
		list.set(INDEX_PUBLICATION_ID, event.publicationId);
		list.set(INDEX_ISSUE_FULFILLMENT_ID, event.folioFulfillmentId);
		list.set(INDEX_STACK_ID, event.stackId);
		list.set(INDEX_SCREEN_ID, event.screenId);
		list.set(INDEX_CONTENT_TITLE, event.contentTitle);
		list.set(INDEX_OVERLAY_ID, event.overlayName);
		list.set(INDEX_OVERLAY_TYPE, event.overlayType != null ? event.overlayType.toString() : null);
		list.set(INDEX_ONLINE_STATUS, event.networkStatus != null ? event.networkStatus.toString() : null);
		list.set(INDEX_ORIENTATION, event.orientation != null ? event.orientation.toString() : null);
		list.set(INDEX_EVENT_CONTEXT, event.eventContext);
		list.set(INDEX_ISSUE_NAME, event.folioNumber);
		list.set(INDEX_AD_TITLE, event.adTitle);
		list.set(INDEX_CONTENT_TYPE, event.contentType);
		list.set(INDEX_STACK_TITLE, event.stackTitle);
		list.set(INDEX_SEGMENT_ID, event.segmentId);
		list.set(INDEX_PURCHASE_TYPE, event.purchaseType != null ? event.purchaseType.toString() : null);
		list.set(INDEX_ERROR_TYPE, event.errorType != null ? event.errorType.toString() : null);
		list.set(INDEX_DOWNLOAD_STATE, event.downloadState != null ? event.downloadState.toString() : null);
		list.set(INDEX_SHARING_MODE, event.sharingMode);
		list.set(INDEX_MARKETPLACE, event.marketplace != null ? event.marketplace.toString() : null);
		list.set(INDEX_VIDEO_NAME, event.videoName);
		list.set(INDEX_VIEWER_VERSION, event.viewerVersion);
		list.set(INDEX_URL, event.url);
		list.set(INDEX_URL_DESTINATION, event.urlDestination);
		list.set(INDEX_VIEWER_TYPE, event.viewerType != null ? event.viewerType.toString() : null);
		// custom values
		list.set(INDEX_CUSTOM_1, event.custom1);
		list.set(INDEX_CUSTOM_2, event.custom2);
		list.set(INDEX_CUSTOM_3, event.custom3);
		list.set(INDEX_CUSTOM_4, event.custom4);
		list.set(INDEX_CUSTOM_5, event.custom5);
		return list;
	}

	/**
	 * Returns the first event type's display name, for example "App Startup", which is used as the
	 * trackLink name.
	 */
	private String getOmniturePageName(TrackEvent event) {
		return event.getName();
	}

	/**
	 * A null list only clears the tracker's variables and ignores the other arguments. Otherwise
	 * visitor, events and products are set and every slot from 1 to 75 is written.
	 */
	private void setEventData(String visitorId, String events, String products, ArrayList<String> list) {
		if (list == null)
			_tracker.clearVars();
		else {
			_tracker.setVisitorId(visitorId);
			_tracker.setEvents(events);
			_tracker.setProducts(products);

			// eVar and prop indexes are 1 based

			for (int i = 1; i <= MAX_EVAR_NUMBER; i++) {

				// The same value is sent as eVar i and prop i, with null turned into an empty
				// string.
				_tracker.setEvar(i, list.get(i) != null ? list.get(i) : "");

				_tracker.setProp(i, list.get(i) != null ? list.get(i) : "");
			}
		}

	}

	/**
	 * Fills all slots and sends the event through track; used for content views, overlays and
	 * custom events.
	 */
	private void trackContentEvent(TrackEvent event) {
		ArrayList<String> list = getEvarsList(event);
		setEventData(event.visitorId, event.getEventsString(), AnalyticsEventHelper.getProductsString(event), list);
		_tracker.track();
	}

	/**
	 * Fills the slots the same way as trackContentEvent, but sends through trackLink with link
	 * type "o" and the event's display name.
	 */
	private void trackApplicationLevelEvent(TrackEvent event) {
		ArrayList<String> list = getEvarsList(event);
		setEventData(event.visitorId, event.getEventsString(), AnalyticsEventHelper.getProductsString(event), list);
		// Currency comes from the formatted price only when the completed purchase is among the
		// types; other events keep the currency set earlier, for example by INIT.
		if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
			_tracker.setCurrencyCode(AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(event.formattedPrice));
		_tracker.trackLink(null, LINK_TYPE_VALUE, getOmniturePageName(event), null, null);

	}

	/**
	 * Ignored when the event has no activity. Variables are cleared before the activity is handed
	 * to the tracker and to the app-state monitor.
	 */
	private void handleActivityStart(TrackEvent event) {
		if (event.activity != null) {
			setEventData(event.visitorId, event.getEventsString(), null, null);
			_tracker.startActivity(event.activity);
			_appStateMonitor.monitorActivityStarted(event);

			// set flag that Folio View activity has started
			if (event.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME)) {
				_folioViewActivityStarted = true;
				// send cached last content view event if needed
				if (_needToSendLastContentViewEvent && _lastContentViewEvent != null) {
					AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(_lastContentViewEvent, event);
					// Goes back through onDispatch, so the replay runs handleFolioContentView,
					// which caches the event again and clears the replay flag.
					onDispatch(_lastContentViewEvent);
				}
			}
		}
	}

	private void handleActivityStop(TrackEvent event) {

		// Clears variables, then notifies the monitor before the tracker stops the activity.
		setEventData(event.visitorId, event.getEventsString(), null, null);
		_appStateMonitor.monitorActivityStopped(event);
		_tracker.stopActivity();
	}

	/*
	 * If this is the FolioView activity and not a configuration change, drop the cached last content view event and
	 * tell the overlay monitor that the Folio activity is finishing
	 */
	private void handleActivityDestroyed(TrackEvent event) {

		if (event.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME)) {

			// reset flag that Folio View activity has started
			_needToSendLastContentViewEvent = false;
			// Both flags are reset even on a configuration change, so a pending replay is
			// cancelled when the activity is recreated.
			_folioViewActivityStarted = false;

			if (event.isChangingConfigurations == false) {
				_lastContentViewEvent = null;
				_overlayMonitor.monitorFolioActivityIsFinishing(event);
			}
		}
	}

	/**
	 * Tracker creation and monitor handler setup happen only on the first INIT with an activity;
	 * each later INIT only reconfigures report suite, server, charset and currency. An INIT
	 * without an activity leaves the tracker null, so events are still dropped.
	 */
	private void handleOnInit(final TrackEvent event) {
		if (event.activity != null) {
			if (_tracker == null) {
				_tracker = new CustomAppMeasurement(event.activity);
				_appStateMonitor.initWithHandler(this);
				_overlayMonitor.initWithHandler(this);
			}
			_tracker.configureMeasurement(event.reportSuiteId, event.trackerServer);
			_tracker.setCharSet(event.charSet);
			_tracker.setCurrencyCode(event.currencyCode);
			_tracker.setOfflineTrackingEnabled(true);
		}
	}

	/**
	 * The overlay monitor hears about the close before the close itself is tracked.
	 */
	private void handleAppClose(TrackEvent event) {
		_overlayMonitor.monitorAppClose(event);
		trackApplicationLevelEvent(event);

		// Resend the last Content View event when the Folio View activity starts again
		if (_folioViewActivityStarted)
			_needToSendLastContentViewEvent = true;
	}

	private void handleAppStart(TrackEvent event) {
		trackApplicationLevelEvent(event);
	}

	private void handleAppInstall(TrackEvent event) {
		trackApplicationLevelEvent(event);
	}

	private void handleFolioPurchaseEvent(TrackEvent event) {
		trackApplicationLevelEvent(event);
	}

	/**
	 * A start for an id already in the map is ignored, so a repeated start is not reported twice.
	 * The state is set to USER_STARTED before tracking.
	 */
	private void handleFolioDownloadStart(TrackEvent event) {
		if (!_activeDownloads.containsKey(event.folioFulfillmentId)) {
			_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
			event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
			trackApplicationLevelEvent(event);
		}
	}

	/**
	 * Only downloads in the map are reported, and the pathing state is looked up from the error
	 * type's text, so errorType must be non-null. Two trackLink calls follow: first the failure
	 * itself, then a helper event in the FAILED state.
	 */
	private void handleFolioDownloadFail(TrackEvent event) {

		if (_activeDownloads.containsKey(event.folioFulfillmentId)) {

			_activeDownloads.remove(event.folioFulfillmentId);
			event.downloadState = AnalyticsFolioDownloadPathingState.fromString(event.errorType.toString());

			trackApplicationLevelEvent(event);
			trackFolioDownloadHelper(event, AnalyticsFolioDownloadPathingState.FAILED);
		}
	}

	/**
	 * Copies the event under the FOLIO_DOWNLOAD_HELPER type with the given state. For FAILED and
	 * PAUSED_BY_ERROR the error type is cleared, so slot 20 is empty in the helper.
	 */
	private void trackFolioDownloadHelper(TrackEvent event, AnalyticsFolioDownloadPathingState state) {

		TrackEvent helperEvent = TrackEvent.duplicateEventWithAllProperties(event,
				TrackEventType.FOLIO_DOWNLOAD_HELPER);
		helperEvent.downloadState = state;

		if (state.equals(AnalyticsFolioDownloadPathingState.FAILED)
				|| state.equals(AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR))
			helperEvent.errorType = null;

		trackApplicationLevelEvent(helperEvent);

	}

	/**
	 * Marks the id as running without tracking anything, so a later complete or fail is still
	 * reported even if no start was seen.
	 */
	private void handleFolioDownloadResume(TrackEvent event) {
		_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
	}

	/**
	 * Reported once per map entry: the id is removed, then the event is tracked as COMPLETED.
	 */
	private void handleFolioDownloadComplete(TrackEvent event) {

		if (_activeDownloads.containsKey(event.folioFulfillmentId)) {
			_activeDownloads.remove(event.folioFulfillmentId);
			event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
			trackApplicationLevelEvent(event);
		}
	}

	/**
	 * Caches this event for replay and clears any pending replay, then tracks the event and
	 * notifies the overlay monitor.
	 */
	private void handleFolioContentView(TrackEvent event) {
		_lastContentViewEvent = event;
		_needToSendLastContentViewEvent = false;
		trackContentEvent(event);
		_overlayMonitor.monitorContentView(event);
	}

	/**
	 * Tracked first, then the overlay monitor is told the overlay started.
	 */
	private void handleFolioOverlayStart(TrackEvent event) {
		trackContentEvent(event);
		_overlayMonitor.monitorOverlayStarted(event);
	}

	private void handleFolioOverlayStopped(TrackEvent event) {
		trackContentEvent(event);
	}

	private void handleCustomEvent(TrackEvent event) {
		trackContentEvent(event);
	}

}
