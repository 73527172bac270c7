/*
 * Immutable listing entry that getProducts returns: id names the product in purchase calls, and
 * price is display text rather than a number to compute with.
 */
package com.valnezo.cosmicoriginsandroid.purchasing;

/**
 * A product as the store lists it: its id, whether it is a single folio or a subscription, and its
 * price as the store formats it for display.
 */
public class Product {
    public enum Type {
        SINGLE,
        SUBSCRIPTION
    }

    public final String id;
    public final Type type;
    public final String price;

    public Product(String id, Type type, String price) {
        this.id = id;
        this.type = type;
        this.price = price;
    }
}
