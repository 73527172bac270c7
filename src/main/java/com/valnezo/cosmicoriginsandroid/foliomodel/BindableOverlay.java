/*
 * Adds a list of bindings to an overlay, so that events and properties of other overlays can drive
 * it.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay that can react to events and property changes of other overlays through bindings.
 */
public abstract class BindableOverlay extends Overlay {
   /**
    * The reader fills it in document order; the list is final, so it is changed in place.
    */
   public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

   public BindableOverlay(String id) {
      super(id);
   }
}
