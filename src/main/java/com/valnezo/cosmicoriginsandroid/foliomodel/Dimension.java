/*
 * An immutable pixel size, compared by value.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import java.io.Serializable;

/**
 * A width and a height in pixels.
 */
public class Dimension implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * The "no size known" value; callers compare with it by identity.
    */
   public static final Dimension NULL = new Dimension(0, 0);

   public final int width;
   public final int height;

   public Dimension(int width, int height) {
      this.width = width;
      this.height = height;
   }

   @Override
   public boolean equals(Object o) {
      // Both fields are compared, so NULL equals any other 0x0 Dimension; only == tells NULL
      // apart.
      if (this == o) return true;
      if (!(o instanceof Dimension)) return false;
      Dimension other = (Dimension) o;
      return width == other.width && height == other.height;
   }

   @Override
   public int hashCode() {
      // Example: 768x1024 hashes to 31*768 + 1024 = 24832.
      return 31 * width + height;
   }

   @Override
   public String toString() {
      // Prints width first, for example "768x1024".
      return width + "x" + height;
   }
}
