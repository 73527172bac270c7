/*
 * Binding that compares a named property of an overlay with a fixed string.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Tells the owning overlay whether the named property of the target overlay equals a value (for
 * example a button shown selected while a multi-state overlay is in a given state). A null target
 * means the overlay owning the binding.
 */
public class MatchOverlayBinding implements IOverlayBinding {
   public String target;
   /**
    * The reader requires both the property name and the value.
    */
   public String attributeToMatch;
   public String valueToMatch;
}
