package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Stops the target and returns it to its start.
 */
public class StopOverlayAction extends OverlayAction {
}
