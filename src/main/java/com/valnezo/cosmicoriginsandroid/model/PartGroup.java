package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingMap;

/**
 * Content that holds FolioParts (Articles and other parts), keyed by part id.
 */
public interface PartGroup<T> extends Content<T> {
   /**
    * The live map of the parts; changes to it are signaled.
    */
   SignalingMap<String, FolioPart<?>> getPartsMap();
}
