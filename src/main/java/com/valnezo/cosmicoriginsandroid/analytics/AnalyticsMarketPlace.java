/*
 * Store names reported to analytics, mapped from the library Marketplace.
 */
package com.valnezo.cosmicoriginsandroid.analytics;

import com.valnezo.cosmicoriginsandroid.library.model.Marketplace;

public enum AnalyticsMarketPlace
{
    AMAZON_STORE("amazonStore"),
    ANDROID_STORE("androidStore"),
    NONE(null);

    String _marketPlace;

    AnalyticsMarketPlace(String marketPlace) {
        this._marketPlace = marketPlace;
    }

    @Override
    public String toString() {
        return _marketPlace;
    }

    /**
     * GOOGLE maps to ANDROID_STORE and AMAZON to AMAZON_STORE; anything else, including null, maps
     * to NONE, whose toString returns null.
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
        return (marketplace == Marketplace.GOOGLE) ? ANDROID_STORE : (marketplace == Marketplace.AMAZON) ? AMAZON_STORE : NONE;
    }

}
