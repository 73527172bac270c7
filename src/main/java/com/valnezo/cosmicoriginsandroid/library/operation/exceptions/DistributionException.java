/*
 * Holds the URL and HTTP status of a failed distribution server request next to the
 * ViewerException error code, message and cause, and adds both to the text that toString builds.
 */
package com.valnezo.cosmicoriginsandroid.library.operation.exceptions;

import com.valnezo.cosmicoriginsandroid.ViewerException;

import java.net.URL;

/**
 * A distribution server request failed or answered badly.
 */
public class DistributionException extends ViewerException {
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    /**
     * @param url           the requested URL; may be null
     * @param responseCode  the HTTP status received, 0 when there was none
     */
    public DistributionException(int errorCode, String message, Throwable cause, URL url, int responseCode) {
        super(errorCode, message, cause);
        _url = url;
        _responseCode = responseCode;
    }

    /**
     * The HTTP status received, 0 when there was none.
     */
    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String toString() {
        // A null URL prints as the word null, and a request that got no response prints a response
        // code of 0.
        return super.toString() + " [url: " + _url + ", response code: " + _responseCode + "]";
    }
}
