package com.valnezo.cosmicoriginsandroid.utils;

/**
 * Validates keys against some logic to determine if changes are allowed.
 */
public interface KeyValidator {
    /**
     * Returns true when the given key permits the change.
     */
    boolean validateKey(ModificationKey key);
}
