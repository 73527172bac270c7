/*
 * Model of a web view overlay: its page and display options.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.net.Uri;

/**
 * A web page (inside the Folio or on the web) shown inside its bounds.
 */
public class WebviewOverlay extends Overlay {
   /**
    * Required by the reader; relative values resolve inside the Article folder.
    */
   public Uri uri;
   /**
    * Starts by itself unless the file says otherwise, unlike a video overlay.
    */
   public boolean autoStart = true;
   /**
    * Wait before an automatic start, in ms.
    */
   public int autoStartDelay;
   public boolean userInteractionEnabled = true;
   public boolean scaleContentToFit;
   public boolean useTransparentBackground;

   public WebviewOverlay(String id) {
      super(id);
   }
}
