package com.valnezo.cosmicoriginsandroid.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * NetworkUtils is responsible for keeping track of the host device's connectivity and reports
 * changes to anyone listening on it's connectivity change event.
 */
@Singleton
public class NetworkUtils {
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * One receiver is shared by every activity. At most one registration should be live at a time.
     */
    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();

    @Inject
    public NetworkUtils(
            SignalFactory signalFactory,
            ConnectivityManager cm,
            Application app) {

        // Connectivity is watched only between an activity's resume and pause, so no broadcasts
        // are received while the app is in the background.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                activity.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                // While paused there was no receiver, so the current state is read directly on
                // resume.
                updateNetworkInfo(((ConnectivityManager) activity
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Each pause must follow a matching resume. Unregistering a receiver that is not
                // registered throws IllegalArgumentException.
                activity.unregisterReceiver(_receiver);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        _networkChangedSignal = signalFactory.createSignal();
    }

    /**
     * Updates the status of the device's connectivity and then dispatches an event to listeners
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {
        boolean didUpdate = false;

        // Multiple connection objects could be present and report the same result. This discards equivalent info
        if (_networkInfo != networkInfo) {
            _networkInfo = networkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
            didUpdate = true;
        } else {
            // If comparing a network object against itself changes it's state of connection, it
            // also changes the whole structure and should dispatch. It might not be equivalent any more
            if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
                _isConnected = _networkInfo.isConnected();
                didUpdate = true;
            }
        }

        if(didUpdate) {
            // Listeners run while this object's lock is held.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    /**
     * Returns if the host device is using a known, active network connection.
     * @return true if online, false if offline
     */
    public synchronized boolean isOnline() {
        // Stays false until the first activity resumes and updateNetworkInfo runs.
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }
}
