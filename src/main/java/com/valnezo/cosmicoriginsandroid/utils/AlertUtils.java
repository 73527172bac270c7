/*
 * Gives callers an AlertDialog.Builder bound to MainApplication.getCurrentActivity(), read afresh
 * on each call, so each builder uses whichever activity is current at the moment it is made.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.app.AlertDialog;

import com.valnezo.cosmicoriginsandroid.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds alerts over the activity in the foreground.
 */
@Singleton
public class AlertUtils {

    @Inject
    public AlertUtils() {
    }

    /**
     * A builder for the current activity. Call on the UI thread; with no current activity the
     * builder constructor throws.
     */
    public AlertDialog.Builder createAlertBuilder() {
        return new AlertDialog.Builder(MainApplication.getCurrentActivity());
    }
}
