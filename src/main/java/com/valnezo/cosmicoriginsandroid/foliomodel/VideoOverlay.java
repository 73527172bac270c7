/*
 * Model of a video overlay: its source and its playback options.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.net.Uri;

/**
 * A video, played inside its bounds (playInContext) or full screen.
 */
public class VideoOverlay extends Overlay {
   /**
    * Required by the reader; a relative src becomes a file: Uri in the Article folder.
    */
   public Uri uri;
   /**
    * This default and allowPause match the reader's defaults.
    */
   public boolean playInContext = true;
   public boolean autoStart;
   /**
    * Wait before an automatic start, in ms.
    */
   public int autoStartDelay;
   public boolean hideWhenFinishedPlaying;
   public boolean showControlsByDefault;
   public boolean allowPause = true;

   public VideoOverlay(String id) {
      super(id);
   }
}
