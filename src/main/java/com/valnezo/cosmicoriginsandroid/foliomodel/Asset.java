/*
 * Base type of page and overlay images: where the file is and its declared pixel size.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.net.Uri;

/**
 * An image file used by a page or an overlay, with its size in pixels as declared in the
 * manifest.
 */
public abstract class Asset {
   /**
    * Where the file is; a file: Uri for content inside the Folio.
    */
   public final Uri uri;
   /**
    * Both fields are final, so one Asset can be listed for both orientations.
    */
   public final Dimension size;

   public Asset(Uri uri, Dimension size) {
      this.uri = uri;
      this.size = size;
   }
}
