package com.valnezo.cosmicoriginsandroid.entitlement;

/**
 * Checked exception that only wraps an underlying cause.
 */
public class EntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Uses the superclass constructor with the same signature.
     * @param throwable
     */
    public EntitlementParserException( Throwable throwable ) {
        super(throwable);
    }
}
