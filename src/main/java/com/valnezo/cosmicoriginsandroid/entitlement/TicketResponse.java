/*
 * Carries the ticket state the entitlement server returns with each response.
 */
package com.valnezo.cosmicoriginsandroid.entitlement;

/**
 * What the entitlement server says about the ticket of a request: the ticket to use from now on
 * (null when the response names none, which keeps the current one) and whether a user is signed
 * in with it.
 */
public class TicketResponse {
    public String ticket = null;
    /**
     * Defaults to signed out until a response says otherwise.
     */
    public boolean isLoggedIn = false;
}
