/*
 * Signals that the entitlements list could not be fetched or read.
 */
package com.valnezo.cosmicoriginsandroid.entitlement.exceptions;

/**
 * The list of entitlements could not be retrieved or read.
 */
public class EntitlementsRetrievalException extends EntitlementException {
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(int errorCode, String message, Throwable cause) {
        // Always reported as not a connection error, whatever the cause.
        super(errorCode, message, cause, false);
    }
}
