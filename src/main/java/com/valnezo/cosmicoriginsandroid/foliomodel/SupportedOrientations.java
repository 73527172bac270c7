/*
 * Values for the orientations a Folio or Article supports, with a helper that combines two of
 * them.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * The device orientations a Folio or an Article can be shown in.
 */
public enum SupportedOrientations {
   NONE,
   PORTRAIT_ONLY,
   LANDSCAPE_ONLY,
   BOTH;

   /**
    * The orientations both values support. A null value supports nothing known, so the other
    * value is returned. Examples: BOTH and PORTRAIT_ONLY give PORTRAIT_ONLY; PORTRAIT_ONLY and
    * LANDSCAPE_ONLY give NONE.
    */
   public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations one, SupportedOrientations two) {
      if (one == null) return two;
      if (two == null) return one;
      // Equal values, or BOTH as the second value, return the first: NONE and BOTH give NONE.
      if (one == two || two == BOTH) return one;
      if (one == BOTH) return two;
      // Reached only for two different single orientations, or for NONE paired with one of them.
      return NONE;
   }
}
