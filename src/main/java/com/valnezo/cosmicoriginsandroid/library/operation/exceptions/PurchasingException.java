/*
 * Reports a failed purchase as a checked Exception rather than a ViewerException, so it has no
 * error code; it carries an optional alert message id instead.
 */
package com.valnezo.cosmicoriginsandroid.library.operation.exceptions;

/**
 * A purchase or subscription could not be completed. It may name a string resource to show the
 * user; 0 means none.
 */
public class PurchasingException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int _alertMessageId;

    public PurchasingException(String message) {
        this(message, 0);
    }

    public PurchasingException(String message, int alertMessageId) {
        super(message);
        _alertMessageId = alertMessageId;
    }

    /**
     * Returns 0 when the one-argument constructor was used.
     */
    public int getAlertMessageId() {
        return _alertMessageId;
    }
}
