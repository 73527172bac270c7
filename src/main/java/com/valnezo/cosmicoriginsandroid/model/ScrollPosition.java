/*
 * Holds one immutable scroll state. Equality comes in two strengths: equals also compares the
 * pixel offset, while equalsIntervalIndexWindow compares only the indexes.
 */
package com.valnezo.cosmicoriginsandroid.model;

import java.io.Serializable;

/**
 * An immutable scroll position: the pixel offset of the scroll, the window of visible indexes
 * (first to last) and the focused index. For a Folio the indexes are Article indexes; for an
 * Article they are page indexes. Stored serialized.
 */
public final class ScrollPosition implements Serializable {
   /**
    * A fixed id, so positions serialized earlier still read back while the class keeps a
    * compatible shape.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The start: offset 0 with the window and the focus on index 0.
    */
   public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

   private final int _pixelOffset;
   private final int _firstIndex;
   private final int _lastIndex;
   private final int _focusIndex;

   public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
      _pixelOffset = pixelOffset;
      _firstIndex = firstIndex;
      _lastIndex = lastIndex;
      _focusIndex = focusIndex;
   }

   public int getPixelOffset() {
      return _pixelOffset;
   }

   public int getFirstIndex() {
      return _firstIndex;
   }

   public int getLastIndex() {
      return _lastIndex;
   }

   public int getFocusIndex() {
      return _focusIndex;
   }

   /**
    * True when both positions have the same window (first and last index) and the same focus
    * index, whatever their pixel offsets.
    */
   public boolean equalsIntervalIndexWindow(ScrollPosition other) {
      return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex
            && _focusIndex == other._focusIndex;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ScrollPosition)) return false;
      ScrollPosition other = (ScrollPosition) o;
      // Built on equalsIntervalIndexWindow, so offsets 10 and 20 with the same window and focus
      // are unequal here but equal there.
      return _pixelOffset == other._pixelOffset && equalsIntervalIndexWindow(other);
   }

   @Override
   public int hashCode() {
      // Mixes all four fields, matching equals. For (10, 1, 2, 1): start at 10, then 31*10+1 =
      // 311, 311*31+2 = 9643, 9643*31+1 = 298934; BEGINNING hashes to 0.
      int result = _pixelOffset;
      result = 31 * result + _firstIndex;
      result = 31 * result + _lastIndex;
      result = 31 * result + _focusIndex;
      return result;
   }

   @Override
   public String toString() {
      // For example "[ScrollPosition offset 10, window 1-2, focus 1]".
      return "[ScrollPosition offset " + _pixelOffset + ", window " + _firstIndex + "-" + _lastIndex
            + ", focus " + _focusIndex + "]";
   }
}
