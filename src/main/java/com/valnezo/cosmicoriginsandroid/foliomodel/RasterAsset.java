/*
 * An Asset for bitmap images; it adds nothing to the base type.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.net.Uri;

/**
 * A bitmap image file (PNG, JPEG...).
 */
public class RasterAsset extends Asset {

   public RasterAsset(Uri uri, Dimension size) {
      super(uri, size);
   }
}
