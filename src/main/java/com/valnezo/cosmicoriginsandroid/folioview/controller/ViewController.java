package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.view.View;

/**
 * A controller owning a view of the folio screen.
 */
public interface ViewController {

    /**
     * The view this controller shows its content in.
     */
    View getView();
}
