/*
 * Declares what a sign-in service provides: a blocking sign-in that reports whether it worked,
 * sign-out, the current state and a signal for changes.
 */
package com.valnezo.cosmicoriginsandroid.auth;

import com.valnezo.cosmicoriginsandroid.signal.Signal;

/**
 * A service that signs the user in and out. ApplicationModule binds it to the EntitlementService or,
 * for a content viewer without an account id, to the DistributionService.
 */
public interface AuthenticationProvider {
    /**
     * Signs in with the given credentials. Synchronous.
     * @return true if the user is signed in afterwards
     * @throws Exception when the request cannot be made or the server refuses it
     */
    boolean authenticate(String username, String password) throws Exception;

    /**
     * Signs the user out.
     */
    void logout();

    /**
     * Whether the user is signed in at the moment of the call.
     */
    boolean isAuthenticated();

    /**
     * Fires with the new state whenever the user is signed in or out.
     */
    Signal<Boolean> getAuthenticationChangedSignal();
}
