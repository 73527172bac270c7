/*
 * Model of an overlay that shows one of several named states, each with its own child overlays per
 * orientation. It can step through the states in map order as a slideshow, after an optional start
 * delay, holding each state for an interval and optionally looping.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An overlay showing one of several states at a time, each a set of child overlays; played in
 * order it is a slideshow. The view publishes the current state id as the "state" property, for
 * MatchOverlayBindings.
 */
public class MultiStateOverlay extends BindableOverlay {

   /**
    * One state: the overlays shown while it is current, per orientation, bottom one first.
    */
   public static class State {
      public final String id;
      /**
       * A child appears in this list only if it has bounds for this orientation, so the two lists
       * can differ.
       */
      public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
      public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

      /**
       * The reader creates a State from the required id attribute before reading its children,
       * then stores it in the map under this id.
       */
      public State(String id) {
         this.id = id;
      }
   }

   /**
    * The states by id, in slideshow order.
    */
   public final Map<String, State> states = new LinkedHashMap<String, State>();
   /**
    * The id of the state shown first; null for the first state.
    */
   public String initialStateId;
   /**
    * Whether the slideshow plays by itself once the overlay is in view, after autoStartDelay ms.
    */
   public boolean autoStart;
   /**
    * Milliseconds to wait before an automatic start; 0 by default.
    */
   public int autoStartDelay;
   /**
    * How long each state shows while the slideshow plays, in ms.
    */
   public int slideshowInterval = 1000;
   /**
    * Whether the slideshow starts again from the first state after the last.
    */
   public boolean loop;

   public MultiStateOverlay(String id) {
      super(id);
   }
}
