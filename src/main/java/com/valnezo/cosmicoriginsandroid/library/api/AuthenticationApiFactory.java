/*
 * Singleton holding the three injected dependencies. It combines them with a per-screen
 * LibraryActivity and WebView to build AuthenticationApi objects.
 */
package com.valnezo.cosmicoriginsandroid.library.api;

import android.webkit.WebView;

import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.JsonUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationApiFactory {
    @Inject
    JavascriptApiUtils _javascriptUtils;
    @Inject
    JsonUtils _jsonUtils;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    public AuthenticationApiFactory() {
    }

    /**
     * Every call makes a new AuthenticationApi that has already subscribed to the provider's
     * signal. The caller must call release on it when the activity is destroyed.
     */
    public AuthenticationApi createAuthenticationApi(LibraryActivity libraryActivity, WebView webView) {
        return new AuthenticationApi(_authenticationProvider, _javascriptUtils, _jsonUtils, libraryActivity, webView);
    }
}
