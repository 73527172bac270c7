/*
 * Declares the three calls purchase code makes on the store: getProducts lists what can be bought,
 * purchase buys one id, and getReceipts finds what is owned. Each throws InterruptedException, so
 * a thread waiting on the store can be stopped by interrupting it. purchase answers with a
 * PurchaseResponse that pairs the Response with the Receipt whose toString the entitlement server
 * checks.
 */
package com.valnezo.cosmicoriginsandroid.purchasing;

import java.util.List;

/**
 * The marketplace's billing service. Every call may block while the store answers, so none may be
 * made on the main thread.
 */
public interface PurchasingService {
    /**
     * The store's answer to a purchase. ERROR covers both a cancelled and a failed purchase.
     */
    enum Response {
        OK,
        ITEM_ALREADY_OWNED,
        ITEM_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ERROR
    }

    /**
     * The receipt is set with OK only; a caller may fill it in after ITEM_ALREADY_OWNED.
     */
    class PurchaseResponse {
        public final Response response;
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString() {
            // Prints the response name, then the receipt's product id when a receipt is set.
            return response + (receipt != null ? " " + receipt.productId : "");
        }
    }

    /**
     * Runs the store's purchase flow over the given activity and returns its answer.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException;

    /**
     * The receipts of everything the user owns in the store.
     */
    List<Receipt> getReceipts() throws InterruptedException;

    /**
     * The products, among the given ids, that the store lists.
     */
    List<Product> getProducts(List<String> productIds) throws InterruptedException;
}
