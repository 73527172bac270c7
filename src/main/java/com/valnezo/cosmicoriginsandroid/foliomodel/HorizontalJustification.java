/*
 * Horizontal placement of an image within its overlay; the reader defaults to CENTER.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Where an image narrower than its overlay is placed.
 */
public enum HorizontalJustification {
   LEFT,
   CENTER,
   RIGHT
}
