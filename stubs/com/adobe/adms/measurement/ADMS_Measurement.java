/*
 * Stand-in for the outside analytics SDK's ADMS_Measurement class (app measurement tracker),
 * which cannot be had here. It sends nothing anywhere: it keeps what it is configured with and
 * what each track/trackLink call carries, so a test can read the calls back, and writes each
 * call to android.util.Log. Only the members CustomAppMeasurement calls are present, plus the
 * read accessors for tests.
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ADMS_Measurement {

    private static final String TAG = "ADMS_Measurement";

    private static ADMS_Measurement _instance;

    /**
     * One recorded track or trackLink call. vars holds the variables set at the time of the call
     * ("products", "appState", "events", "eVar3", "prop5", "visitorID", ...).
     */
    public static final class TrackCall {
        public final String kind;
        public final String linkUrl;
        public final String linkType;
        public final String linkName;
        public final Map<String, String> vars;
        public final Hashtable<String, Object> contextData;
        public final Hashtable<String, Object> variables;

        TrackCall(String kind, String linkUrl, String linkType, String linkName, Map<String, String> vars,
                Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
            this.kind = kind;
            this.linkUrl = linkUrl;
            this.linkType = linkType;
            this.linkName = linkName;
            this.vars = vars;
            this.contextData = contextData;
            this.variables = variables;
        }

        @Override
        public String toString() {
            return kind + " linkUrl=" + linkUrl + " linkType=" + linkType + " linkName=" + linkName + " vars=" + vars
                    + " contextData=" + contextData + " variables=" + variables;
        }
    }

    private final Map<String, String> _configuration = new HashMap<String, String>();
    private final Map<String, String> _vars = new TreeMap<String, String>();
    private final List<TrackCall> _calls = new ArrayList<TrackCall>();
    private Activity _activity;
    private boolean _offlineTrackingEnabled;

    private ADMS_Measurement() {
    }

    /**
     * One instance per process; the context is not needed by this stand-in.
     */
    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (_instance == null) {
            _instance = new ADMS_Measurement();
        }
        return _instance;
    }

    public synchronized void startActivity(Activity activity) {
        _activity = activity;
        Log.d(TAG, "startActivity " + activity);
    }

    public synchronized void stopActivity() {
        Log.d(TAG, "stopActivity " + _activity);
        _activity = null;
    }

    /**
     * Kept under the names "reportSuiteIDs" and "trackingServer".
     */
    public synchronized void configureMeasurement(String reportSuiteIDs, String trackingServer) {
        _configuration.put("reportSuiteIDs", reportSuiteIDs);
        _configuration.put("trackingServer", trackingServer);
        Log.d(TAG, "configureMeasurement " + reportSuiteIDs + " " + trackingServer);
    }

    public synchronized void setProducts(String products) {
        setVar("products", products);
    }

    public synchronized void setAppState(String state) {
        setVar("appState", state);
    }

    public synchronized void setEvents(String events) {
        setVar("events", events);
    }

    public synchronized void setEvar(int varId, String value) {
        setVar("eVar" + varId, value);
    }

    public synchronized void setProp(int propId, String value) {
        setVar("prop" + propId, value);
    }

    public synchronized void setVisitorID(String visitorId) {
        setVar("visitorID", visitorId);
    }

    public synchronized void setCharSet(String charSet) {
        _configuration.put("charSet", charSet);
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        _configuration.put("currencyCode", currencyCode);
    }

    public synchronized void setOfflineTrackingEnabled(boolean enabled) {
        // Only stored for tests to read back; the Adobe library's offline tracking queues hits
        // while the device has no connection, but this stub neither queues nor holds back
        // anything.
        _offlineTrackingEnabled = enabled;
    }

    public synchronized void track() {
        // The Adobe library builds a hit from the variables set and sends it to the tracking
        // server; this stub only records a sorted copy of them, so a later clearVars or setter
        // leaves the recorded call unchanged.
        record(new TrackCall("track", null, null, null, new TreeMap<String, String>(_vars), null, null));
    }

    public synchronized void trackLink(String linkUrl, String linkType, String linkName, Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        record(new TrackCall("trackLink", linkUrl, linkType, linkName, new TreeMap<String, String>(_vars),
                contextData != null ? new Hashtable<String, Object>(contextData) : null,
                variables != null ? new Hashtable<String, Object>(variables) : null));
    }

    /**
     * Clears the variables set for the next call; configuration and recorded calls stay.
     */
    public synchronized void clearVars() {
        _vars.clear();
    }

    // Read accessors for tests

    public synchronized List<TrackCall> getTrackCalls() {
        return Collections.unmodifiableList(new ArrayList<TrackCall>(_calls));
    }

    public synchronized TrackCall getLastTrackCall() {
        return _calls.isEmpty() ? null : _calls.get(_calls.size() - 1);
    }

    public synchronized Map<String, String> getConfiguration() {
        return new HashMap<String, String>(_configuration);
    }

    public synchronized Activity getActivity() {
        return _activity;
    }

    public synchronized boolean isOfflineTrackingEnabled() {
        return _offlineTrackingEnabled;
    }

    private void setVar(String name, String value) {
        if (value == null) {
            _vars.remove(name);
        } else {
            _vars.put(name, value);
        }
    }

    private void record(TrackCall call) {
        _calls.add(call);
        Log.i(TAG, call.toString());
    }
}
