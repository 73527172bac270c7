package com.valnezo.cosmicoriginsandroid.foliomodel;

/**
 * A binding of a BindableOverlay: either a MatchOverlayBinding or an OnEventOverlayBinding.
 */
public interface IOverlayBinding {
}
