/*
 * Event kinds, each with a display name and an index. toString returns the display name, which is
 * used as the event name and the trackLink name. The index is turned into an "eventN" key for the
 * events string. A static set marks the content-level kinds.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import java.util.EnumSet;

/**
 * Enum of basic events
 * 
 */
public enum TrackEventType { 
	APP_INSTALL("App Installation", 3),
	APP_START("App Startup", 1),
	APP_CLOSE("App Close", 5), 
	FOLIO_PURCHASE_START("Issue Purchase Started", 6), 
	FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed", 7),
	FOLIO_DOWNLOAD_START("Issue Download Started", 8), 
	FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed", 9), 
	FOLIO_DOWNLOAD_FAIL("Issue Download Failed", 10),  
	FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error", 28),
	FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled", 26),
	FOLIO_DOWNLOAD_HELPER("Issue Download Tracking Helper", 29),
	/**
	 * Index 0 is shared by this kind and every "Helper Event" kind, so all of them produce the key
	 * "event0".
	 */
	FOLIO_DOWNLOAD_RESUME("Issue Download Resume", 0), 
	FOLIO_LOADED("Helper Event", 0),
	FOLIO_CONTENT_VIEW("Content View", 2), 
	FOLIO_CONTENT_BROWSE("Content Browse", 4), 
	FOLIO_AD_VIEW("Ad View", 24), 
	FOLIO_EDIT_VIEW("Edit View", 35),
	FOLIO_VIDEO_START("Helper Event", 0), 
	FOLIO_VIDEO_RESUME("Helper Event", 0), 
	FOLIO_VIDEO_PAUSE("Helper Event", 0), 
	FOLIO_VIDEO_STOP("Helper Event", 0), 
	FOLIO_AUDIO_START("Audio Started", 13), 
	FOLIO_AUDIO_STOP("Audio Stopped", 14), 
	FOLIO_OVERLAY_START("Overlay Started", 15),
	FOLIO_OVERLAY_STOP("Overlay Stopped", 16), 
	FOLIO_URL_CLICK("URL Clicks", 31), 
	FOLIO_SOCIAL_SHARE("Article Social Share", 27),
	CUSTOM("Helper Event", 0), 
	ACTIVITY_START("Helper Event", 0), 
	ACTIVITY_STOP("Helper Event", 0), 
	ACTIVITY_DESTROYED("Helper Event", 0), 
	INIT("Helper Event", 0);

	/**
	 * Content-level kinds checked by isFolioRelatedEvent. Kinds not listed, such as downloads,
	 * purchases, custom events and app or activity lifecycle, return false.
	 */
	private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(FOLIO_AD_VIEW, FOLIO_AUDIO_START,
			FOLIO_AUDIO_STOP, FOLIO_CONTENT_BROWSE, FOLIO_CONTENT_VIEW, FOLIO_EDIT_VIEW, FOLIO_OVERLAY_START,
			FOLIO_OVERLAY_STOP, FOLIO_SOCIAL_SHARE, FOLIO_URL_CLICK, FOLIO_VIDEO_PAUSE, FOLIO_VIDEO_START,
			FOLIO_VIDEO_STOP, FOLIO_VIDEO_RESUME);

	public static boolean isFolioRelatedEvent(TrackEventType eventType) {
		return folioRelatedEvents.contains(eventType);
	}

	private final String _name;
	private final int _index;

	TrackEventType(String name, int index) {
		this._name = name;
		this._index = index;
	}

	@Override
	public String toString() {
		return _name;
	}

	public int getIndex() {
		return _index;
	}

	/**
	 * APP_CLOSE, with index 5, gives "event5".
	 */
	public String getKey() {
		return "event" + _index;
	}
}
