/*
 * Direction in which pages follow each other; the reader defaults to HORIZONTAL.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * The direction in which the pages of an Article follow each other.
 */
public enum LayoutType {
   HORIZONTAL,
   VERTICAL
}
