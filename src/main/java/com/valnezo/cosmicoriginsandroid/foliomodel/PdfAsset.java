/*
 * An Asset that names one page of a PDF file by its index.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.net.Uri;

/**
 * One page of a PDF file.
 */
public class PdfAsset extends Asset {
   /**
    * The page of the file, from 0.
    */
   public final int pageIndex;

   /**
    * pageIndex comes from the page attribute, 0 when absent.
    */
   public PdfAsset(Uri uri, Dimension size, int pageIndex) {
      super(uri, size);
      this.pageIndex = pageIndex;
   }
}
