/*
 * Holds what one entitlements request returns: the entitlements and the ticket state sent with
 * them.
 */
package com.valnezo.cosmicoriginsandroid.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * An entitlements response: the entitlements of the ticket, and the ticket state sent with them.
 * Both fields are never null once parsed.
 */
public class EntitlementsResponse {
    /**
     * Starts as an empty list rather than null.
     */
    public List<Entitlement> entitlements = new ArrayList<Entitlement>();
    public TicketResponse ticketResponse = new TicketResponse();
}
