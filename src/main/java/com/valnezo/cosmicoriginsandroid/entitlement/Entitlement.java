/*
 * Value object of four nullable strings; toString, hashCode and equals all read the same four
 * fields, so two instances compare equal and hash alike exactly when every field matches, null
 * matching null.
 */
package com.valnezo.cosmicoriginsandroid.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement {

    //
    // Member Variables
    //

    /** The specific product id */
    public String productId = null;
    /** The entitlement type */
    public String type = null;
    /** The subscriber id */
    public String subscriberId = null;
    /** The subscriber type */
    public String subscriberType = null;

    //
    // Constructors
    //

    /**
     * No args constructor
     */
    public Entitlement() {}

    /**
     * Stores each argument as given, with no null checks; the no-args constructor leaves all four
     * fields null.
     */
    public Entitlement(String productId, String type, String subscriberId, String subscriberType) {
        this.productId = productId;
        this.type = type;
        this.subscriberId = subscriberId;
        this.subscriberType = subscriberType;
    }

    //
    // Public Methods
    //

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("type", type)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal instances hash alike; since the
        // fields are public and mutable, changing one after adding to a hash set changes its hash.
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // instanceof is false for null, so null input returns false.
        if (o instanceof Entitlement) {
            Entitlement e = (Entitlement)o;
            result = Objects.equal(productId, e.productId)
                    && Objects.equal( type, e.type )
                    && Objects.equal( subscriberId, e.subscriberId )
                    && Objects.equal( subscriberType, e.subscriberType );
        }
        return result;
    }
}
