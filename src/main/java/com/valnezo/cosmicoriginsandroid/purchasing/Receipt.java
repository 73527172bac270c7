/*
 * Immutable record of one purchase that purchase code reads for its type, product id and
 * subscription dates, while the raw receipt data stays private and leaves only through toString.
 */
package com.valnezo.cosmicoriginsandroid.purchasing;

import java.util.Date;

/**
 * The store's proof of a purchase. toString gives the receipt data that the entitlement server
 * verifies.
 */
public class Receipt {
    public final Product.Type type;
    public final String productId;
    /**
     * Set for subscriptions only. The end date is null while the subscription runs.
     */
    public final Date subscriptionStartDate;
    public final Date subscriptionEndDate;
    private final String _data;

    public Receipt(Product.Type type, String productId, Date subscriptionStartDate, Date subscriptionEndDate, String data) {
        this.type = type;
        this.productId = productId;
        this.subscriptionStartDate = subscriptionStartDate;
        this.subscriptionEndDate = subscriptionEndDate;
        _data = data;
    }

    @Override
    public String toString() {
        // Returns the data as is, so logging or concatenating a receipt exposes the full receipt
        // data.
        return _data;
    }
}
