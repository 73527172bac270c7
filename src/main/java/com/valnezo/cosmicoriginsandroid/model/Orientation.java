/*
 * Enumerates portrait and landscape; toString renders each constant in lower case.
 */
package com.valnezo.cosmicoriginsandroid.model;

import java.util.Locale;

/**
 * A device orientation. toString gives the lower-case name ("portrait", "landscape"), the form
 * the server paths and analytics use.
 */
public enum Orientation {
   PORTRAIT,
   LANDSCAPE;

   @Override
   public String toString() {
      // Locale.US keeps the result the same whatever the device locale is.
      return name().toLowerCase(Locale.US);
   }
}
