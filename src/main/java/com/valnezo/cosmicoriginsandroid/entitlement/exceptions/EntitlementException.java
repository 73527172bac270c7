/*
 * Reports a failed request to the entitlement or authentication server as a ViewerException that
 * carries the server's error code and message, with an optional cause.
 */
package com.valnezo.cosmicoriginsandroid.entitlement.exceptions;

import com.valnezo.cosmicoriginsandroid.ViewerException;

/**
 * A request to the entitlement or authentication server failed. The code is the server's error
 * code (e.g. 25 not found, 100 invalid purchase, 103 publication configuration), or 26 when the
 * server could not be reached or answered with an HTTP error.
 */
public class EntitlementException extends ViewerException {
    private static final long serialVersionUID = 1L;

    /**
     * For failures with no underlying exception: the cause handed on to ViewerException is null.
     */
    public EntitlementException(int errorCode, String message, boolean isConnectionError) {
        this(errorCode, message, null, isConnectionError);
    }

    /**
     * @param isConnectionError true when the failure lies in reaching the server rather than in
     *                          what it answered; the callers state it, but nothing reads it back,
     *                          so it is not kept
     */
    public EntitlementException(int errorCode, String message, Throwable cause, boolean isConnectionError) {
        super(errorCode, message, cause);
    }
}
