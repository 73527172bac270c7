/*
 * Model of a scrollable frame: for each orientation, its scroll area and a grid that lists the
 * children in each chunk.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.graphics.Rect;

/**
 * A window onto a larger area of child overlays that the reader can scroll. The scrollable bounds
 * and the children's bounds are relative to the frame's top-left corner at its first scroll
 * position. The area is cut into chunks the size of the frame; the chunk grid lists, per
 * [horizontal chunk][vertical chunk], the children touching that chunk, bottom one first (an empty
 * array for none).
 */
public class ScrollableFrameOverlay extends Overlay {
   /**
    * When the file gives none, this is the frame's size at the origin united with its children's
    * bounds.
    */
   public Rect portraitScrollableBounds;
   public Rect landscapeScrollableBounds;
   /**
    * Null for an orientation the frame has no bounds in.
    */
   public Overlay[][][] portraitOverlayChunkGrid;
   public Overlay[][][] landscapeOverlayChunkGrid;
   public boolean showScrollIndicators;

   public ScrollableFrameOverlay(String id) {
      super(id);
   }
}
