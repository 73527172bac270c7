/*
 * Model of an image overlay: the asset for each orientation, how it is scaled and placed, and its
 * background colours.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * A still image, raster or PDF. A PDF asset may come with a raster thumbnail shown while the PDF
 * renders.
 */
public class ImageOverlay extends Overlay {
   /**
    * Null when no asset element covers that orientation.
    */
   public Asset portraitAsset;
   public Asset landscapeAsset;
   /**
    * Set from assets with role "thumbnail"; null otherwise.
    */
   public Asset portraitPdfThumbnail;
   public Asset landscapePdfThumbnail;
   /**
    * These defaults match the reader's, and the reader always sets all five fields, so the initial
    * values never survive a read.
    */
   public ScalingBehavior scalingBehavior = ScalingBehavior.ISOMORPHIC;
   public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
   public VerticalJustification verticalJustification = VerticalJustification.CENTER;
   /**
    * ARGB colour of the overlay area the image leaves uncovered.
    */
   public int backgroundColor = 0x00000000;
   /**
    * ARGB colour shown in place of the image until it is rendered.
    */
   public int pdfBackgroundColor = 0xFFFFFFFF;

   public ImageOverlay(String id) {
      super(id);
   }
}
