/*
 * An immutable target page size, given as long edge and short edge, checked when it is created and
 * compared by value.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import java.io.Serializable;

/**
 * The page size a Folio was made for, given by its edges: the wide (long) edge and the narrow
 * (short) edge, whatever the orientation. Stored serialized with the Folio.
 */
public class TargetDimension implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Never smaller than narrowDimension, and both edges are at least 1.
    */
   public final int wideDimension;
   public final int narrowDimension;

   /**
    * Throws IllegalArgumentException when an edge is not positive or the wide edge is shorter
    * than the narrow one.
    */
   public TargetDimension(int wideDimension, int narrowDimension) {
      // Rejects (768, 1024) and (5, 0), and accepts (1024, 768) and (1024, 1024); a positive
      // narrow edge with the wide edge not below it makes both edges positive.
      if (narrowDimension <= 0 || wideDimension < narrowDimension)
         throw new IllegalArgumentException("Invalid target dimension " + wideDimension + "x" + narrowDimension);
      this.wideDimension = wideDimension;
      this.narrowDimension = narrowDimension;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof TargetDimension)) return false;
      TargetDimension other = (TargetDimension) o;
      return wideDimension == other.wideDimension && narrowDimension == other.narrowDimension;
   }

   @Override
   public int hashCode() {
      // Example: 1024x768 hashes to 31*1024 + 768 = 32512.
      return 31 * wideDimension + narrowDimension;
   }

   @Override
   public String toString() {
      // Prints the wide edge first, "1024x768", whatever the orientation.
      return wideDimension + "x" + narrowDimension;
   }
}
