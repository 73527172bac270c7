/*
 * Turns an overlay type string from the manifest into one of a fixed set of constants by
 * normalising case and separators before calling Enum.valueOf.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel.parser;

import java.util.Locale;

/**
 * The kinds of overlay a Folio.xml can hold: the value of an overlay's type attribute, upper case
 * with '-' as '_' (e.g. "scrollable-frame" is SCROLLABLE_FRAME). Analytics reports the kind of an
 * overlay a reader started with it too.
 */
public enum OverlayType {
   IMAGE,
   BUTTON,
   HYPERLINK,
   MULTISTATE,
   SCROLLABLE_FRAME,
   VIDEO,
   WEBVIEW;

   /**
    * Throws IllegalArgumentException for an unknown name.
    */
   public static OverlayType fromXmlName(String name) {
      // Locale.US keeps upper-casing the same on every device, including locales that map letters
      // differently, such as the dotted i in Turkish.
      return valueOf(name.toUpperCase(Locale.US).replace('-', '_'));
   }
}
