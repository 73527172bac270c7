/*
 * Mutable carrier for one analytics event: callers fill the public fields, and a list of event
 * types says what happened. The constructor starts that list with one type. The first type names
 * the event, and the keys of all types are joined into the events string. Two factories copy an
 * event under a new type: one copies only publication, viewer and configuration fields, and the
 * other also copies content, overlay, download and custom fields.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import android.app.Activity;

import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.OverlayType;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

import java.util.LinkedList;
import java.util.List;

/**
 * The base event Analytics events class
 */
public class TrackEvent {
	// Configuration Values
	static public final String SECONDARY_REPORT_SUITE_ACCOUNT = "adp.sj.sec";
	static public final String TRACKER_SERVER = "dps.sc.omtrdc.net";
	static public final String CHAR_SET = "UTF-8";
	static public final String CURRENCY_CODE = "USD";

	// Members
	public Activity activity;
	public String publicationId;
	public String folioFulfillmentId;
	public String segmentId;
	public ViewerType viewerType;
	public AnalyticsMarketPlace marketplace;
	public String viewerVersion;
	public String visitorId;
	public String screenId;
	public LayoutType folioLayoutType;
	public SupportedOrientations folioSupportedOrientations;
	public String stackId;
	public String folioNumber;
	public String contentTitle;
	public String eventContext;
	public String broker;
	public String osVersion;
	public String overlayName;
	public OverlayType overlayType;
	public String adTitle;
	public String applicationVersion;
	public String stackTitle;
	public String productId;
	public String price;
	public String formattedPrice;
	/**
	 * Defaults to 1 and is not copied by either duplicate factory.
	 */
	public int units = 1;
	public AnalyticsFolioDownloadErrorType errorType;
	public NetworkStatus networkStatus;
	public Orientation orientation;
	public String contentType;
	public PurchaseType purchaseType;
	public String sharingMode;
	public String videoName;
	public String url;
	public String urlDestination;
	public double videoLength;
	public double videoOffset;
	public AnalyticsFolioDownloadPathingState downloadState;
	// Application Properties
	public String reportSuiteId;
	public String trackerServer;
	public String charSet;
	public String currencyCode;
	// Custom
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;

	// Activity properties
	public String activityClassName;
	public boolean isChangingConfigurations;

	/**
	 * The constructor adds one type; getName and getEventsString both need at least one entry.
	 */
	public List<TrackEventType> eventTypes;

	public TrackEvent(TrackEventType eventType) {
		eventTypes = new LinkedList<TrackEventType>();
		eventTypes.add(eventType);
	}

	/**
	 * Display name of the first type, for example "Issue Download Started" for
	 * FOLIO_DOWNLOAD_START.
	 */
	public String getName() {
		return eventTypes.get(0).toString();
	}

	/**
	 * Joins each type's key with commas and trims the trailing comma: [APP_START,
	 * FOLIO_CONTENT_VIEW] gives "event1,event2". An empty list would make substring(0, -1) throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getEventsString() {
		StringBuffer sb = new StringBuffer();
		for (TrackEventType eventType : eventTypes) {
			sb.append(eventType.getKey());
			sb.append(",");
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Starts a new event with only the given type and copies publication, viewer, version, device
	 * state and reporting configuration fields; content fields stay null.
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent baseEvent, TrackEventType eventType) {
		TrackEvent event = new TrackEvent(eventType);
		event.publicationId = baseEvent.publicationId;
		event.segmentId = baseEvent.segmentId;
		event.visitorId = baseEvent.visitorId;
		event.viewerVersion = baseEvent.viewerVersion;
		event.applicationVersion = baseEvent.applicationVersion;
		event.osVersion = baseEvent.osVersion;
		event.orientation = baseEvent.orientation;
		event.networkStatus = baseEvent.networkStatus;
		event.marketplace = baseEvent.marketplace;
		event.viewerType = baseEvent.viewerType;
		event.currencyCode = baseEvent.currencyCode;
		event.charSet = baseEvent.charSet;
		event.reportSuiteId = baseEvent.reportSuiteId;
		event.trackerServer = baseEvent.trackerServer;

		return event;
	}

	/**
	 * Adds content, overlay, purchase, download, video and custom fields to the basic copy.
	 * activity, activityClassName, isChangingConfigurations, productId, formattedPrice, folio
	 * layout and supported orientations are not copied, and units goes back to 1.
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent baseEvent, TrackEventType eventType) {
		TrackEvent event = duplicateEventWithBasicProperties(baseEvent, eventType);

		event.folioFulfillmentId = baseEvent.folioFulfillmentId;

		event.stackId = baseEvent.stackId;

		event.screenId = baseEvent.screenId;

		event.contentTitle = baseEvent.contentTitle;

		event.overlayName = baseEvent.overlayName;
		event.overlayType = baseEvent.overlayType;
		event.eventContext = baseEvent.eventContext;

		event.folioNumber = baseEvent.folioNumber;
		event.adTitle = baseEvent.adTitle;
		event.contentType = baseEvent.contentType;
		event.stackTitle = baseEvent.stackTitle;

		event.purchaseType = baseEvent.purchaseType;
		event.errorType = baseEvent.errorType;
		event.downloadState = baseEvent.downloadState;

		event.sharingMode = baseEvent.sharingMode;
		event.videoName = baseEvent.videoName;
		event.url = baseEvent.url;

		event.urlDestination = baseEvent.urlDestination;
		event.videoLength = baseEvent.videoLength;
		event.videoOffset = baseEvent.videoOffset;

		event.broker = baseEvent.broker;
		event.price = baseEvent.price;

		event.custom1 = baseEvent.custom1;
		event.custom2 = baseEvent.custom2;
		event.custom3 = baseEvent.custom3;
		event.custom4 = baseEvent.custom4;
		event.custom5 = baseEvent.custom5;
		return event;
	}

}
