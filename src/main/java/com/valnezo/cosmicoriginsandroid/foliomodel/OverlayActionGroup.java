/*
 * Groups actions to run either in parallel or in sequence, possibly repeated.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Several actions run together (PARALLEL) or one after the other (SEQUENCE). A sequence runs
 * loopCount times; a negative count repeats until it is cancelled.
 */
public class OverlayActionGroup extends BaseOverlayAction {

   public enum Type {
      PARALLEL,
      SEQUENCE
   }

   /**
    * Set by the reader from the element name; null until set.
    */
   public Type type;
   public final List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
   /**
    * Defaults to a single run.
    */
   public int loopCount = 1;
}
