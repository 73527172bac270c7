/*
 * Vertical placement of an image within its overlay; the reader defaults to CENTER.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Where an image shorter than its overlay is placed.
 */
public enum VerticalJustification {
   TOP,
   CENTER,
   BOTTOM
}
