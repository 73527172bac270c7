package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Starts the target: plays a video, or plays the slideshow of a multi-state overlay.
 */
public class StartOverlayAction extends OverlayAction {
}
