/*
 * Checked exception for a Folio.xml that cannot be turned into model objects.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel.parser;

/**
 * Thrown when a Folio.xml cannot be read: unreadable stream, malformed XML, or a missing or bad
 * value.
 */
public class FolioReaderException extends Exception {
   private static final long serialVersionUID = 1L;

   public FolioReaderException(String message) {
      super(message);
   }

   /**
    * Used to keep the parser, I/O or value error as the cause.
    */
   public FolioReaderException(String message, Throwable cause) {
      super(message, cause);
   }
}
