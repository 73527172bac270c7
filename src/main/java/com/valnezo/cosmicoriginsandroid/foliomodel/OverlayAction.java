/*
 * Base type of start, pause and stop: actions aimed at one overlay.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * An action carried out by an overlay view. A null target means the overlay that sent the event.
 */
public abstract class OverlayAction extends BaseOverlayAction {
   public String target;
}
