/*
 * Turns activity lifecycle callbacks and public folio tracking calls into analytics events and
 * hands them to a background thread for dispatch. Each tracking path first calls
 * checkAnalyticsEnabledAndInitIfNeeded. That method caches whether an analytics account ID is
 * configured and, on its first successful call, starts the worker thread, creates the event signal
 * with the default tracker attached, and loads app-wide properties. getBasicEvent builds events
 * from those properties and from the folio and article state set through setFolio and
 * setArticleInformation, and they are posted as messages. handleMessage runs on the worker thread
 * and dispatches each event to the signal's listeners.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.OverlayType;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lifecycle callbacks arrive on the main thread, while handleMessage runs on the handler's worker
 * thread.
 */
@Singleton
public class TrackerService implements Handler.Callback, Application.ActivityLifecycleCallbacks {

    /**
     * This is the only message code that is processed; handleMessage returns false for any other
     * what value.
     */
    public static final int TRACK_EVENT_MESSAGE = 1;
    private static final String TRACKER_SERVICE_THREAD = "TrackerService Thread";

    // null until the configuration has been checked once
    private Boolean _analyticsEnabled = null;

    /**
     * Set once the INIT event has been queued, so only the first started activity triggers it.
     */
    private boolean _initialisedTrackers = false;
    /**
     * This folio and article state is set by setFolio, setArticleInformation and
     * trackFolioContentView, and it is copied into every folio-related event until it is replaced.
     */
    private int _stackIndex;
    private String _contentTitle;
    private String _folioId;
    private String _folioNumber;
    private int _screenIndex;
    private PurchaseType _entitlementCategory;

    /**
     * When true, content views are tagged as ad views and the title goes to adTitle instead of
     * stackTitle.
     */
    private boolean _isStackAd;
    private LayoutType _folioLayoutType;
    private SupportedOrientations _folioSupportedOrientations;

    /**
     * Created lazily together with the thread and handler, so it stays null while analytics is
     * disabled.
     */
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
    private HandlerThread _thread;
    private Handler _handler;

    /**
     * App-wide values filled once by initTrackerServiceProperties and copied into each event.
     */
    private String _publicationId;
    private String _segmentId;
    private String _visitorId;
    private String _viewerVersion;
    private String _appVersion;
    private String _osVersion;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _currencyCode;
    private String _charSet;
    private String _reportSuiteId;
    private String _trackerServer;
    /**
     * True while the folio view activity has stopped for a configuration change and has not yet
     * resumed.
     */
    private boolean _folioActivityChangingConfiguration;

    /**
     * These are filled after construction by the injection adapter, so they are still null inside
     * the constructor.
     */
    @Inject ConfigService _configService;
    @Inject SignalFactory _signalFactory;
    @Inject OmnitureTracker _defaultTracker;
    @Inject DeviceUtils _deviceUtils;
    @Inject NetworkUtils _networkUtils;

    @Inject
    public TrackerService() {
        // Callbacks start arriving for every later activity, but nothing is tracked here because
        // all setup is deferred to the first check.
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Returns false with no side effects when analytics is off. Otherwise the first call creates
     * the worker thread, handler and signal, and later calls return true at once because the
     * handler is no longer null.
     */
    private boolean checkAnalyticsEnabledAndInitIfNeeded() {
        // we cache the result of this check.
        if (_analyticsEnabled == null) {
            // The result is fixed after the first check, so a later change to the account ID
            // setting has no effect.
            _analyticsEnabled = checkAnalyticsEnabled();
        }

        if (!_analyticsEnabled) {
            return false;
        } else {
            if (_handler == null) {
                _thread = new HandlerThread(TRACKER_SERVICE_THREAD);
                _thread.start();
                // getLooper waits until the started thread has prepared its looper, so the handler
                // is bound to a live queue.
                Looper looper = _thread.getLooper();
                _handler = new Handler(looper, this);
                _eventSignal = _signalFactory.createSignal();
                _eventSignal.add(_defaultTracker);

                // Properties are loaded once, in the same call that creates the handler, before
                // any event can be posted through it.
                initTrackerServiceProperties();
            }
            return true;
        }
    }

    private Boolean checkAnalyticsEnabled() {
        // Only a missing (null) account ID disables analytics; any other value enables it.
        String accountId = _configService.getString(ConfigService.ANALYTICS_ACCOUNT_ID);
        if (accountId == null)
            return false;
        else
            return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false for other messages leaves them to the Handler's own handleMessage.
        if (checkAnalyticsEnabledAndInitIfNeeded() && message.what == TRACK_EVENT_MESSAGE) {
            /* Start of processing queued track event */
            _eventSignal.dispatch((TrackEvent) message.obj);
            return true;
        }
        return false;
    }

    /**
     * Queues a one-off INIT event carrying the first started activity. Both events go through the
     * same handler queue in order, so INIT lands ahead of that activity's ACTIVITY_START event.
     */
    private boolean initTrackersIfNeeded(Activity activity) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        if (!_initialisedTrackers) {
            // The flag is set before sending, so a failed send is not retried on a later activity
            // start.
            _initialisedTrackers = true;
            TrackEvent ev = getBasicEvent(TrackEventType.INIT);
            ev.activity = activity;

            Message message = _handler.obtainMessage(TRACK_EVENT_MESSAGE, ev);
            // sendMessage returns false if the worker looper has quit, and that result is passed
            // back to the caller.
            return _handler.sendMessage(message);
        }
        return true;
    }

    /**
     * Reads configuration and device data once. For example, an account ID of " abc " is trimmed
     * to "abc" and appended after the fixed secondary account in the report suite ID.
     */
    private void initTrackerServiceProperties() {
        AnalyticsMarketPlace analyticsMarketPlace = AnalyticsMarketPlace.getAnalyticsMarketplace(_configService.getMarketplace());
        String reportSuiteId = _configService.getString(ConfigService.ANALYTICS_ACCOUNT_ID);
        if (reportSuiteId != null) {
            reportSuiteId = reportSuiteId.trim();
            setReportSuiteId(reportSuiteId);
        } else {
            setReportSuiteId("");
        }

        final String segmentId = _configService.getString(ConfigService.ANALYTICS_SEGMENT_ID);
        if (segmentId != null) {
            setSegmentId(segmentId.trim());
        }

        Context context = MainApplication.getAppContext();
        String pubId = _configService.getString(ConfigService.ANALYTICS_PUBLICATION_ID);

        // Without a configured publication ID, the app's package name is used instead; either way
        // the value is trimmed.
        if (pubId == null) {
            pubId = context.getPackageName();
        }
        pubId = pubId.trim();
        setPublicationId(pubId);

        PackageManager packageManager = context.getPackageManager();
        String installer = packageManager.getInstallerPackageName(context.getPackageName());

        // An app with a recorded installer package is reported as a distribution viewer, and one
        // without an installer as development.
        if (installer != null) {
            setViewerType(ViewerType.DISTRIBUTION);
        } else {
            setViewerType(ViewerType.DEVELOPMENT);
        }

        setAppVersion(_deviceUtils.getMarketingVersion());
        setOsVersion("" + Build.VERSION.RELEASE);
        setMarketplace(analyticsMarketPlace);
        setViewerVersion(MainApplication.VIEWER_VERSION);
        setVisitorId(_deviceUtils.getDeviceId());
        setCharSet(TrackEvent.CHAR_SET);
        setCurrencyCode(TrackEvent.CURRENCY_CODE);
        setTrackerServer(TrackEvent.TRACKER_SERVER);
    }

    // region Application lifecycle tracking

    private boolean trackActivityStarted(Activity activity) {
        // On the very first call this also queues the INIT event, ahead of the start event.
        if(!initTrackersIfNeeded(activity)) return false;
        TrackEvent ev = getBasicEvent(TrackEventType.ACTIVITY_START);
        ev.activity = activity;
        ev.activityClassName = activity.getLocalClassName();
        Message message = _handler.obtainMessage(TRACK_EVENT_MESSAGE, ev);
        return _handler.sendMessage(message);
    }

    /**
     * The event keeps only the class name and the configuration-change flag, not the Activity
     * itself.
     */
    private boolean trackActivityStopped(String activityClassName, boolean isChangingConfigurations) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        TrackEvent ev = getBasicEvent(TrackEventType.ACTIVITY_STOP);
        ev.activityClassName = activityClassName;
        ev.isChangingConfigurations = isChangingConfigurations;
        Message message = _handler.obtainMessage(TRACK_EVENT_MESSAGE, ev);
        return _handler.sendMessage(message);
    }

    private boolean trackActivityDestroyed(String activityClassName, boolean isChangingConfigurations) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }
        TrackEvent ev = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
        ev.activityClassName = activityClassName;
        ev.isChangingConfigurations = isChangingConfigurations;
        Message message = _handler.obtainMessage(TRACK_EVENT_MESSAGE, ev);
        return _handler.sendMessage(message);
    }

    // endregion

    private Orientation getOrientation(Boolean isFolioRelatedEvent) {
        // For folio events, the device orientation is mapped through the folio's supported
        // orientations. isFolioRelatedEvent must not be null because it is unboxed.
        Orientation orientation = _deviceUtils.getCurrentOrientation();
        if(isFolioRelatedEvent) {
            orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, orientation);
        }
        return orientation;
    }

    /**
     * Shared posting step for the public track methods. The event is handled later on the worker
     * thread, so any change made to it after this returns may or may not be seen.
     */
    private boolean sendTrackEvent(TrackEvent ev) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }
        Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, ev);
        return _handler.sendMessage(msg);
    }

    /**
     * Builds a snapshot at call time: network status and orientation are read now, not when the
     * worker dispatches the event. Folio fields are added only for folio-related event types; for
     * example, stack index 3 becomes stackId "3".
     */
    TrackEvent getBasicEvent(TrackEventType trackEventType) {
        TrackEvent trackEvent = new TrackEvent(trackEventType);

        Boolean isFolioEvent = TrackEventType.isFolioRelatedEvent(trackEventType);

        trackEvent.publicationId = _publicationId;
        trackEvent.segmentId = _segmentId;
        trackEvent.visitorId = _visitorId;
        trackEvent.viewerVersion = _viewerVersion;
        trackEvent.applicationVersion = _appVersion;
        trackEvent.osVersion = _osVersion;
        trackEvent.marketplace = _marketplace;
        trackEvent.viewerType = _viewerType;
        trackEvent.currencyCode = _currencyCode;
        trackEvent.charSet = _charSet;
        trackEvent.reportSuiteId = _reportSuiteId;
        trackEvent.trackerServer = _trackerServer;
        trackEvent.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        trackEvent.orientation = getOrientation(isFolioEvent);

        if (isFolioEvent) {
            trackEvent.stackId = String.valueOf(_stackIndex);
            trackEvent.folioFulfillmentId = _folioId;
            trackEvent.folioNumber = _folioNumber;
            trackEvent.screenId = String.valueOf(_screenIndex);
            trackEvent.purchaseType = _entitlementCategory;
            trackEvent.contentTitle = _contentTitle;
            trackEvent.folioLayoutType = _folioLayoutType;
            trackEvent.folioSupportedOrientations = _folioSupportedOrientations;
            // For ads, the title already carries the "AD: " prefix added by setArticleInformation.
            if (_isStackAd) {
                trackEvent.adTitle = _contentTitle;
            } else {
                trackEvent.stackTitle = _contentTitle;

            }
        }

        return trackEvent;
    }

    public void setPublicationId(String publicationId) {
        _publicationId = publicationId;
    }

    public void setSegmentId(String segmentId) {
        _segmentId = segmentId;
    }

    public void setVisitorId(String visitorId) {
        _visitorId = visitorId;
    }

    /**
     * Requires a non-null version, since its string form is what gets stored.
     */
    public void setViewerVersion(Version viewerVersion) {
        _viewerVersion = viewerVersion.toString();
    }

    public void setAppVersion(String appVersion) {
        _appVersion = appVersion;
    }

    public void setOsVersion(String osVersion) {
        _osVersion = osVersion;
    }

    public void setMarketplace(AnalyticsMarketPlace marketplace) {
        _marketplace = marketplace;
    }

    public void setViewerType(ViewerType viewerType) {
        _viewerType = viewerType;
    }

    public void setCharSet(String charSet) {
        _charSet = charSet;
    }

    public void setCurrencyCode(String currencyCode) {
        _currencyCode = currencyCode;
    }

    /**
     * For example, "abc" gives the secondary account followed by ",abc", while null or "" gives
     * the secondary account alone.
     */
    public void setReportSuiteId(String reportSuiteId) {
        // Always reports to adp.sj.sec; a configured report suite ID is appended comma-separated.
        _reportSuiteId = TrackEvent.SECONDARY_REPORT_SUITE_ACCOUNT;
        if (reportSuiteId != null && reportSuiteId.length() > 0) {
            _reportSuiteId += ("," + reportSuiteId);
        }
    }

    public void setTrackerServer(String trackerServer) {
        _trackerServer = trackerServer;
    }

    /**
     * Replaces the folio context used by later folio events; article information set earlier is
     * left in place.
     */
    public void setFolio(String folioFulfillmentId, String folioNumber, PurchaseType entitlementCategory, SupportedOrientations folioOrientation) {
        _folioId = folioFulfillmentId;
        _folioNumber = folioNumber;
        _entitlementCategory = entitlementCategory;
        _folioSupportedOrientations = folioOrientation;
    }

    /**
     * isStackAd must not be null because it is unboxed. For example, title "Sale" with isStackAd
     * true is stored as "AD: Sale".
     */
    public void setArticleInformation(String title, Boolean isStackAd, int stackIndex, LayoutType folioLayoutType) {
        if (isStackAd) {
            _contentTitle = "AD: " + title;
        } else {
            _contentTitle = title;
        }

        _isStackAd = isStackAd;
        _stackIndex = stackIndex;

        _folioLayoutType = folioLayoutType;
    }

    // region Folio Metrics
    public boolean trackFolioContentView(int screenIndex) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        // Stored before getBasicEvent is called, so the new screen index goes into this event and
        // stays for later folio events.
        _screenIndex = screenIndex;

        TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);

        // On top of its main type, the event gets a second type that marks it as an ad view or an
        // editorial view.
        if (_isStackAd) {
            trackEvent.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
        } else {
            trackEvent.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
        }

        return sendTrackEvent(trackEvent);
    }

    /**
     * The arguments override any folio fields that getBasicEvent copied from the current folio
     * state.
     */
    public boolean trackFolioPurchase(TrackEventType trackEventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioNumber, String formattedPrice) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }
        TrackEvent ev = getBasicEvent(trackEventType);
        ev.purchaseType = purchaseType;
        ev.productId = productId;
        ev.folioFulfillmentId = folioFulfillmentId;
        ev.folioNumber = folioNumber;
        ev.formattedPrice = formattedPrice;
        return sendTrackEvent(ev);
    }

    public boolean trackFolioDownloadStarted(String folioFulfillmentId, String folioNumber) {
        // Download start, resume and completion are dropped, returning false, when the fulfillment
        // ID is null or empty.
        if (!checkAnalyticsEnabledAndInitIfNeeded()
                || folioFulfillmentId == null
                || folioFulfillmentId.isEmpty()) {
            return false;
        }

        TrackEvent ev = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
        ev.folioFulfillmentId = folioFulfillmentId;
        ev.folioNumber = folioNumber;
        return sendTrackEvent(ev);
    }

    /**
     * Takes the ID and number from the given folio rather than from the current folio state.
     */
    public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()
                || folio == null
                || errorType == null) {
            return false;
        }

        TrackEvent ev = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
        ev.folioFulfillmentId = folio.getId();
        ev.folioNumber = folio.getFolioNumber();
        ev.errorType = errorType;

        return sendTrackEvent(ev);
    }

    public boolean trackFolioDownloadResume(String folioFulfillmentId) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()
                || folioFulfillmentId == null
                || folioFulfillmentId.isEmpty()) {
            return false;
        }

        TrackEvent ev = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
        ev.folioFulfillmentId = folioFulfillmentId;

        return sendTrackEvent(ev);
    }

    public boolean trackFolioDownloadCompleted(String folioFulfillmentId, String folioNumber) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()
                || folioFulfillmentId == null
                || folioFulfillmentId.isEmpty()) {
            return false;
        }
        TrackEvent ev = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
        ev.folioFulfillmentId = folioFulfillmentId;
        ev.folioNumber = folioNumber;

        return sendTrackEvent(ev);
    }

    public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        TrackEvent ev = getBasicEvent(TrackEventType.FOLIO_OVERLAY_START);
        ev.overlayName = overlayName;
        ev.overlayType = overlayType;

        return sendTrackEvent(ev);
    }

    /**
     * Lets the folio view tell a recreation after a configuration change from a fresh open; the
     * value is reset to false when that activity resumes.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
        return _folioActivityChangingConfiguration;
    }

    // endregion

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The return value is ignored, so lifecycle tracking does nothing and reports nothing when
        // analytics is off.
        trackActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Matched by local class name against the tracker's folio view activity name.
        if (activity.getLocalClassName().equals(OmnitureTracker.FOLIOVIEW_ACTIVITY_NAME)) {
            _folioActivityChangingConfiguration = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The stop event is queued before the flag is updated, and both steps run in the same
        // callback.
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());
        if (activity.getLocalClassName().equals(OmnitureTracker.FOLIOVIEW_ACTIVITY_NAME)) {
            // Stays true through the recreation until the new instance resumes.
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // This also fires when an activity is recreated for a configuration change, and the
        // event's flag records that case.
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }
}
