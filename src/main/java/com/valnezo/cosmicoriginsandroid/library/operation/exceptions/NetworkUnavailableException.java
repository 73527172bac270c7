/*
 * Reports missing connectivity as a ViewerException with a fixed message and no cause; callers can
 * tell it apart only by its type.
 */
package com.valnezo.cosmicoriginsandroid.library.operation.exceptions;

import com.valnezo.cosmicoriginsandroid.ViewerException;

/**
 * The device is offline. It has no error code of its own, so the code is 0.
 */
public class NetworkUnavailableException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException() {
        super(0, "No network connection is available.");
    }
}
