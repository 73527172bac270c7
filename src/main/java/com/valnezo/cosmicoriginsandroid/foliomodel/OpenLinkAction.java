/*
 * Action that opens a link, optionally after the reader confirms.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import android.net.Uri;

/**
 * Opens a link: navto: and goto: links inside the Folio, any other scheme outside the app (after
 * asking the reader when requestConfirmation is set).
 */
public class OpenLinkAction extends BaseOverlayAction {
   /**
    * The reader turns a relative value into a file: Uri in the Article folder and keeps values
    * that have a scheme.
    */
   public final Uri uri;
   public final boolean requestConfirmation;

   public OpenLinkAction(Uri uri, boolean requestConfirmation) {
      this.uri = uri;
      this.requestConfirmation = requestConfirmation;
   }
}
