/*
 * Model of a button overlay: the image to draw for each state and orientation.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * A tappable image; its bindings say what a tap does. Each state asset may be null, in which case
 * nothing is drawn for that state.
 */
public class ButtonOverlay extends BindableOverlay {
   /**
    * The reader fills each field from an asset of the matching role; an asset for both
    * orientations goes into both fields as one object.
    */
   public Asset portraitNormalAsset;
   public Asset portraitDownAsset;
   public Asset portraitDisabledAsset;
   public Asset portraitSelectedAsset;
   public Asset landscapeNormalAsset;
   public Asset landscapeDownAsset;
   public Asset landscapeDisabledAsset;
   public Asset landscapeSelectedAsset;

   public ButtonOverlay(String id) {
      super(id);
   }
}
