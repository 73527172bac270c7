/*
 * Thin pass-through over ADMS_Measurement. Each method forwards its arguments unchanged to the
 * tracker obtained once in the constructor, so callers depend on this class rather than on the
 * library type.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * Wrapper class around Adobe's AppMeasurement Tracker.
 */
public class CustomAppMeasurement {
    private final ADMS_Measurement _tracker;

    /**
     * The tracker is obtained through ADMS_Measurement.sharedInstance with the given context; the
     * wrapper keeps no other state.
     */
    public CustomAppMeasurement(Context context) {
        _tracker = ADMS_Measurement.sharedInstance(context);
    }

    public void startActivity(Activity activity) {
        _tracker.startActivity(activity);
    }

    public void stopActivity() {
        _tracker.stopActivity();
    }

    public void setProducts(String products) {
        _tracker.setProducts(products);
    }

    public void setAppState(String state) {
        _tracker.setAppState(state);
    }

    public void setEvents(String events) {
        _tracker.setEvents(events);
    }

    /**
     * varId and propId are passed on as given, with no range check here.
     */
    public void setEvar(int varId, String value) {
        _tracker.setEvar(varId, value);
    }

    public void setProp(int propId, String value) {
        _tracker.setProp(propId, value);
    }

    public void setVisitorId(String visitorId) {
        _tracker.setVisitorID(visitorId);
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        _tracker.configureMeasurement(reportSuiteIds, trackingServer);
    }

    public void setCharSet(String charSet) {
        _tracker.setCharSet(charSet);
    }

    public void setCurrencyCode(String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        _tracker.setOfflineTrackingEnabled(enabled);
    }

    public void track() {
        _tracker.track();
    }

    /**
     * All five arguments, including both tables, are handed over as received.
     */
    public void trackLink(String linkUrl, String linkType, String linkName, Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        _tracker.trackLink(linkUrl, linkType, linkName, contextData, variables);
    }

    public void clearVars() {
        _tracker.clearVars();
    }
}
