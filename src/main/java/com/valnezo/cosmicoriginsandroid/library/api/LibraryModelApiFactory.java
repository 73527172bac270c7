/*
 * Singleton holding the injected model and helpers. Paired with a LibraryActivity and a WebView,
 * they build one LibraryModelApi per screen.
 */
package com.valnezo.cosmicoriginsandroid.library.api;

import android.webkit.WebView;

import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.JsonUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModelApiFactory {
    @Inject
    JavascriptApiUtils _javascriptUtils;
    @Inject
    JsonUtils _jsonUtils;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    public LibraryModelApiFactory() {}

    /**
     * Each call returns a new LibraryModelApi that is already subscribed to the model's signal, so
     * the caller must call release on it.
     */
    public LibraryModelApi createLibraryModelApi(LibraryActivity libraryActivity, WebView webView) {
        return new LibraryModelApi(_libraryModel, _javascriptUtils, _jsonUtils, libraryActivity, webView);
    }
}
