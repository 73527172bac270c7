/*
 * Model of a link overlay: its target, whether to confirm first, and its two state images.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.net.Uri;

/**
 * A tappable area opening a link (navto: to another Article, or an outside address), drawn with
 * the optional up and down images.
 */
public class HyperlinkOverlay extends Overlay {
   /**
    * Kept as written when the value has a scheme; otherwise it is a file: Uri inside the Article.
    */
   public Uri uri;
   public boolean requestNavigationConfirmation;
   public Uri upStateAssetUri;
   public Uri downStateAssetUri;

   public HyperlinkOverlay(String id) {
      super(id);
   }
}
