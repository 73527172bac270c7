/*
 * Wraps the activity's action bar as an overlaid HUD: initWithFolio titles it, showHud and hideHud
 * toggle it and track the state in a flag, and a main-looper Handler runs the auto-hide. The
 * constructor must run before the activity sets its content view, since it requests the overlay
 * window feature.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.valnezo.cosmicoriginsandroid.model.Folio;

/**
 * Shows and hides the heads-up display of the folio reading screen: the action bar with the
 * folio's title, the back and table of contents buttons. The bar lies over the folio, so showing
 * it does not move the pages. Once shown, it hides itself after HUD_TIMEOUT_MS.
 */
public class HudViewController {

    public static final long HUD_TIMEOUT_MS = 5000;

    private final Activity _activity;
    /**
     * Bound to the main looper, so the hide runs on the UI thread, where the action bar is used.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Whether the HUD is shown or on its way in; the action bar's own isShowing stays false while
     * its show animation runs.
     */
    private boolean _hudVisible = true;

    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideHud();
        }
    };

    /**
     * Must be built before the activity sets its content, since it asks for the overlaid action
     * bar.
     */
    HudViewController(Activity activity) {
        _activity = activity;
        _activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    /**
     * Titles the bar with the folio, and makes its home button go back to the library.
     */
    void initWithFolio(Folio folio) {
        ActionBar actionBar = _activity.getActionBar();
        // getActionBar gives null when the window has no action bar, so every use checks for it.
        if (actionBar != null) {
            // Without a magazine title the folio number becomes the title and no subtitle is
            // shown; with one, the number moves to the subtitle.
            String title = folio.getMagazineTitle();
            actionBar.setTitle(title != null ? title : folio.getFolioNumber());
            actionBar.setSubtitle(title != null ? folio.getFolioNumber() : null);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void showHud() {
        ActionBar actionBar = _activity.getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        // The flag is set even without an action bar, and the timer restarts, so each show lasts a
        // full HUD_TIMEOUT_MS.
        _hudVisible = true;
        startHudTimer();
    }

    public void hideHud() {
        // A pending auto-hide is cancelled, so an older timer cannot cut a later show short.
        _handler.removeCallbacks(_hideRunnable);
        ActionBar actionBar = _activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        _hudVisible = false;
    }

    public boolean hudIsVisible() {
        return _hudVisible;
    }

    /**
     * (Re)starts the countdown after which a shown HUD hides itself.
     */
    public void startHudTimer() {
        _handler.removeCallbacks(_hideRunnable);
        // Only a shown HUD is timed; shown at 0 s and restarted at 3 s, it hides at 8 s.
        if (hudIsVisible()) {
            _handler.postDelayed(_hideRunnable, HUD_TIMEOUT_MS);
        }
    }
}
