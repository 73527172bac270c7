/*
 * Plain data holder pairing a FolioDescriptor with a nonce string, where both public fields stay
 * null until assigned.
 */
package com.valnezo.cosmicoriginsandroid.distribution;

import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;

public class EntitlementVerificationResponse {
    public FolioDescriptor folioDescriptor;
    public String downloadCompleteNonce;
}
