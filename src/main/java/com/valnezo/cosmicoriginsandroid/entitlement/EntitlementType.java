/*
 * Holds string constants that name kinds of entitlement; the private constructor blocks
 * instantiation, so callers read the values only as static fields.
 */
package com.valnezo.cosmicoriginsandroid.entitlement;

public class EntitlementType {
    private EntitlementType() { }
    public static final String INTEGRATOR   = "integrator";
    public static final String PROMOTION    = "promotion";
    public static final String FREE         = "free";
    public static final String RECEIPT      = "receipt";
    public static final String SUBSCRIPTION = "subscription";
    public static final String OTHER        = "other";
}
