/*
 * Turns activity start and stop events into app-level APP_START, APP_INSTALL and APP_CLOSE events
 * for the handler passed to initWithHandler. It keeps the class names of started activities in a
 * list. The first start after initialization or after a close emits APP_START, plus APP_INSTALL
 * while the installed flag in the analytics shared preferences is unset. A stop that empties the
 * list outside a configuration change emits APP_CLOSE. Before initWithHandler runs, both monitor
 * methods do nothing.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor {
    public static final String APP_INSTALLED_PREFERENCES_KEY = "appInstalled";

    private List<String> _startedActivities;
    private boolean _startupEventPending;
    private Signal.Handler<TrackEvent> _handler = null;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public AnalyticsAppStartCloseMonitor() {
    }

    /**
     * Only the first handler is kept; later calls leave the handler, the list and the pending flag
     * untouched.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _startupEventPending = true;
        }
    }

    public void monitorActivityStarted(TrackEvent trackEvent) {
        if (_handler != null) {
            _startedActivities.add(trackEvent.activityClassName);

            if (_startupEventPending) {
                TrackEvent event = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);
                _handler.onDispatch(event);

                // The flag defaults to false, so a missing key counts as a fresh install; writing
                // it afterwards stops APP_INSTALL on later starts.
                if (isFreshInstall()) {
                    trackEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(trackEvent);
                    persistInstalledFlag();
                }

                _startupEventPending = false;
            }
        }
    }

    private boolean isFreshInstall() {
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences(OmnitureTracker.ANALYTICS_PREFS, Context.MODE_PRIVATE);
        boolean appInstalled = sharedPreferences.getBoolean(APP_INSTALLED_PREFERENCES_KEY, false);
        return !appInstalled;
    }

    private void persistInstalledFlag() {
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences(OmnitureTracker.ANALYTICS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(APP_INSTALLED_PREFERENCES_KEY, true);
        editor.apply();
    }

    public void monitorActivityStopped(TrackEvent trackEvent) {
        // remove drops only one matching name, so a stop for a name never recorded is ignored.
        // Example: A and B start, then A stops and B stops; only B's stop empties the list and
        // emits APP_CLOSE.
        if (_handler != null && _startedActivities.remove(trackEvent.activityClassName)) {
            boolean isChangingConfigs = trackEvent.isChangingConfigurations;
            // During a configuration change no close is sent and the pending flag stays cleared,
            // so the recreated activity's start emits no new APP_START.
            if (!isChangingConfigs && _startedActivities.size() == 0) {
                TrackEvent event = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_CLOSE);
                _handler.onDispatch(event);

                _startupEventPending = true;
            }
        }
    }
}
