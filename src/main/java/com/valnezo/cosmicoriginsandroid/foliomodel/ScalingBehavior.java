package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * How an image is fitted into its overlay's bounds.
 */
public enum ScalingBehavior {
   /**
    * Scaled by one factor on both axes, so the whole image shows undistorted.
    */
   ISOMORPHIC,
   /**
    * Stretched to fill the bounds.
    */
   ANISOMORPHIC,
   /**
    * Shown at the page's current zoom factor.
    */
   NONE
}
