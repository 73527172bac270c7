/*
 * Static helpers that convert Android collections into java.util ones; the class cannot be
 * instantiated.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A new modifiable set of the array's values, or null for a null array.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        if (array == null) {
            return null;
        }
        Set<T> set = new HashSet<T>();
        for (int i = 0; i < array.size(); i++) {
            // Keys are dropped and equal values merge, so 1→"x" and 5→"x" give a one-element set.
            set.add(array.valueAt(i));
        }
        return set;
    }
}
