/*
 * An injectable singleton that builds a new AuthenticationHandler on each call, so callers get a
 * handler without using its package-private constructor.
 */
package com.valnezo.cosmicoriginsandroid.auth;

import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the AuthenticationHandler that carries one sign-in from the authentication dialog to the
 * library model.
 */
@Singleton
public class AuthenticationHandlerFactory {
    @Inject
    public AuthenticationHandlerFactory() {
    }

    public AuthenticationHandler create(LibraryModel libraryModel, AuthenticationHandler.Listener listener) {
        return new AuthenticationHandler(libraryModel, listener);
    }
}
