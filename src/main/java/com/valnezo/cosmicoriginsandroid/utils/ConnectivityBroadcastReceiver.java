/*
 * Refreshes NetworkUtils with the active network's state each time a connectivity broadcast
 * arrives, first filling its own NetworkUtils field from the application graph.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valnezo.cosmicoriginsandroid.MainApplication;

import javax.inject.Inject;

/**
 * Monitors the network connection and reports changes to NetworkUtils.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
    @Inject NetworkUtils _networkUtils;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // inject the fields of the ConnectivityBroadcastReceiver
        MainApplication app = (MainApplication)context.getApplicationContext();
        // The field is filled on every broadcast, before its use below; without this call
        // _networkUtils would still be null.
        app.getApplicationGraph().inject(this);

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // networkInfo is null when no network is active and is passed on unchanged.
        _networkUtils.updateNetworkInfo(networkInfo);
    }
}
