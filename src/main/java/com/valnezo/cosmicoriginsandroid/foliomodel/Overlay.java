/*
 * Base type of all overlays: an id, bounds for each orientation, and an optional description.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.graphics.Rect;

/**
 * An interactive or decorative element placed over the pages of an Article. The bounds of a top
 * level overlay are in Article coordinates; those of a nested overlay (a state child or a frame
 * child) are relative to its parent. Bounds for an orientation the overlay is not shown in stay
 * null. Overlays are compared by identity.
 */
public abstract class Overlay {
   /**
    * The id, unique within the Article; bindings and actions name their target by it.
    */
   public final String id;
   /**
    * Set from a bounds element whose orientation is portrait or both; the portrait and landscape
    * Rects are separate objects, so changing one leaves the other alone.
    */
   public Rect portraitBounds;
   public Rect landscapeBounds;
   /**
    * Optional text set as the view's content description (accessibility and UI automation).
    */
   public String contentDescriptionForAutomation;

   public Overlay(String id) {
      this.id = id;
   }
}
