/*
 * Decides whether a downloaded folio may open by itself, and starts the folio viewer for a folio
 * or a folio directory. One shared instance reads the auto-open setting from configuration on
 * first use and keeps it.
 */
package com.valnezo.cosmicoriginsandroid.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController {
    @Inject
    ConfigService _configService;

    /**
     * Null means the setting has not been read yet; after the first check it holds true or false.
     */
    private Boolean _autoOpenConfig = null;

    @Inject
    public FolioOpenController() {
    }

    /**
     * Checks if the provided folio is viewable, and if so, if it can be auto-opened.
     * @param folio a Folio object
     * @return boolean
     */
    public boolean canAutoOpenFolio(Folio folio) {
        if (_autoOpenConfig == null)
        {
            _autoOpenConfig = _configService.getBoolean("AutoOpenFolioAfterDownload");
            if (_autoOpenConfig == null)
            {
                // A missing setting counts as false, so auto-open is off by default.
                _autoOpenConfig = false;
            }
        }
        return _autoOpenConfig && folio.isViewable();
    }

    public void openFolio(Folio folio) {
        // The intent starts from whatever activity is current, so there must be one.
        Activity activity = MainApplication.getCurrentActivity();

        Intent intent = new Intent(activity, FolioActivity.class);
        intent.putExtra("folioId", folio.getId());
        // Brings an existing FolioActivity to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public void openFolio(File folioDir) {
        Activity activity = MainApplication.getCurrentActivity();

        Intent intent = new Intent(activity, FolioActivity.class);
        intent.putExtra("folio_dir", Uri.fromFile(folioDir));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }
}
