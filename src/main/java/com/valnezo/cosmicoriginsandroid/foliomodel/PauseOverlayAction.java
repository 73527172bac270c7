package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Pauses the target where it is.
 */
public class PauseOverlayAction extends OverlayAction {
}
