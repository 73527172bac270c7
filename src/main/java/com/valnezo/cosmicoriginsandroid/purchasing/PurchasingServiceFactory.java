/*
 * Builds the billing service once, together with the singleton factory, and returns that same
 * instance from every getPurchasingService call, so all callers share one service.
 */
package com.valnezo.cosmicoriginsandroid.purchasing;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the one PurchasingService of the application. The marketplace's billing service is
 * not part of this build, so it is the stand-in StubPurchasingService, which answers as a store
 * where nothing has been paid for.
 */
@Singleton
public class PurchasingServiceFactory {
    private final PurchasingService _purchasingService = new StubPurchasingService();

    @Inject
    public PurchasingServiceFactory() {
    }

    public PurchasingService getPurchasingService() {
        return _purchasingService;
    }
}
