/*
 * Turns a URL string into an unconnected HttpURLConnection, logging the error and returning null
 * on failure.
 */
package com.valnezo.cosmicoriginsandroid.net;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the HTTP connections of HttpUtils, so that tests can hand out connections of their own.
 */
@Singleton
public class HttpUrlConnectionFactory {

    /**
     * Takes no dependencies; the injector builds the one instance.
     */
    @Inject
    public HttpUrlConnectionFactory() {
    }

    /**
     * Opens a connection to the URL without connecting it.
     *
     * @param url the full URL, query string included
     * @return the connection, or null if the URL is malformed or the connection cannot be opened
     */
    public HttpURLConnection createConnection(String url) {
        try {
            // openConnection does no network traffic, so the caller still connects.
            // MalformedURLException is an IOException, so a bad URL also ends in the catch below.
            return (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to open a connection to %s", url);
            return null;
        }
    }
}
