package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * Anything an OnEventOverlayBinding can run: a single action or a group of actions.
 */
public abstract class BaseOverlayAction {
}
