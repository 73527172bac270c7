/*
 * Background operation that signs a user in by passing the stored username and password to the
 * injected authentication provider.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import javax.inject.Inject;

public class SignIn extends Operation<Void> {
    private String _username;
    private String _password;

    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignIn(LibraryModel libraryModel, String username, String password) {
        super(libraryModel, true);

        _username = username;
        _password = password;

        // Sets inherited flags: a failure here is not terminal, and the operation may be canceled.
        _isFailureTerminal = false;
        _isCancelable = true;
    }

    @Override
    protected void doWork() throws Throwable {
        // Any exception from authenticate propagates out of doWork.
        _authenticationProvider.authenticate(_username, _password);
    }
}
