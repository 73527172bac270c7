/*
 * Binding that links an event of an overlay to one action.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Runs an action when the target overlay sends an event of the given type. A null target means
 * the overlay owning the binding.
 */
public class OnEventOverlayBinding implements IOverlayBinding {

   /**
    * The events an overlay view sends.
    */
   public enum Type {
      /**
       * The only event type; the reader uppercases the event attribute to match it, so "click"
       * gives CLICK.
       */
      CLICK
   }

   public final Type type;
   public String target;
   /**
    * Null when the onEvent element holds no action.
    */
   public BaseOverlayAction action;

   public OnEventOverlayBinding(Type type) {
      this.type = type;
   }
}
