/*
 * Builds and shows the sign-in progress dialog and returns it, so the caller can dismiss it when
 * the sign-in ends.
 */
package com.valnezo.cosmicoriginsandroid.auth;

import android.app.ProgressDialog;
import android.content.Context;

import com.valnezo.cosmicoriginsandroid.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the progress dialog shown while a sign-in runs.
 */
@Singleton
public class AuthProgressDialogFactory {
    @Inject
    public AuthProgressDialogFactory() {
    }

    /**
     * The dialog is shown at once and cannot be cancelled by the user; the caller dismisses it
     * when the sign-in ends.
     */
    public ProgressDialog show(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.auth_progress));
        // Indeterminate means no percentage is shown, only an animated indicator.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
