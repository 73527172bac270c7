/*
 * A pause step of a fixed length that can repeat.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Waits for timeInMs, loopCount times (a count below 1 counts as 1); used inside a sequence.
 */
public class SleepOverlayAction extends BaseOverlayAction {
   /**
    * 0 when the time attribute is absent.
    */
   public int timeInMs;
   public int loopCount = 1;
}
