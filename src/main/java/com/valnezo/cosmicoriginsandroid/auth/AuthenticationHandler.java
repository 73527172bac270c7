/*
 * Passes a sign-in request to the library model's operations and reports back. signIn either
 * refuses the request at once or subscribes to the model's change signal and asks the model to
 * sign in. The change handler waits until the model's current state-changing operation is a
 * SignIn. It then unsubscribes and attaches a one-shot handler to that operation's completion.
 * That handler moves to the main thread, where report checks both the operation's state and the
 * model's signed-in flag and tells the listener one outcome.
 */
package com.valnezo.cosmicoriginsandroid.auth;

import android.os.Handler;
import android.os.Looper;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate;
import com.valnezo.cosmicoriginsandroid.library.operation.SignIn;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.util.List;

/**
 * Carries one sign-in request to the library model and reports its outcome to a listener. Made by
 * AuthenticationHandlerFactory.
 */
public class AuthenticationHandler {
    /**
     * Told the outcome of the sign-in, on the main thread.
     */
    public interface Listener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private final LibraryModel _libraryModel;
    private final Listener _listener;
    /**
     * Bound to the main looper, so every listener call runs on the UI thread whatever thread the
     * signals fire on.
     */
    private final Handler _mainThread = new Handler(Looper.getMainLooper());

    AuthenticationHandler(LibraryModel libraryModel, Listener listener) {
        _libraryModel = libraryModel;
        _listener = listener;
    }

    /**
     * Asks the library model to sign in. The model runs a SignIn operation once no other
     * state-changing operation is running (a running library update is cancelled first); any
     * other running operation drops the request, which is reported as a failure.
     */
    public void signIn(String username, String password) {
        Operation<?> operation = _libraryModel.getCurrentStateChangingOperation();

        // Null means nothing is running; only an operation other than a LibraryUpdate causes the
        // refusal.
        if (operation != null && !(operation instanceof LibraryUpdate)) {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign-in refused while %s is running.", operation);
            // The refusal is posted, not called directly, so the listener never runs inside signIn
            // and always runs on the main thread.
            _mainThread.post(new Runnable() {
                @Override
                public void run() {
                    _listener.onSignInFailed();
                }
            });
            return;
        }

        // Added before the request so the SignIn is seen however soon it registers.
        _libraryModel.getChangedSignal().add(_libraryChangedHandler);
        _libraryModel.signIn(username, password);
    }

    /**
     * Waits for the SignIn operation to become the model's current operation, then for its end.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            // One dispatch may carry several property changes; only the current-operation change
            // matters here.
            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals(LibraryModel.CURRENT_STATE_CHANGING_OPERATION)) {
                    Operation<?> operation = _libraryModel.getCurrentStateChangingOperation();

                    // Any other operation is ignored, and the handler stays subscribed until a
                    // SignIn appears.
                    if (operation instanceof SignIn) {
                        // Unsubscribed at once, so later operation changes cannot attach a second
                        // completion handler.
                        _libraryModel.getChangedSignal().remove(this);
                        ((SignIn) operation).getWorkDoneSignal().addOnce(_signInDoneHandler);
                        return;
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            // Posted to the main thread: the listener updates the dialog, and a cancel made inside
            // this dispatch would re-enter the operation's own completion.
            _mainThread.post(new Runnable() {
                @Override
                public void run() {
                    report(operation);
                }
            });
        }
    };

    /**
     * Runs on the main thread, posted by _signInDoneHandler.
     */
    private void report(Operation<Void> operation) {
        // A completed sign-in may still leave the user signed out: the server can answer without
        // signing in, and authenticate then returns false.
        if (OperationState.COMPLETED.equals(operation.getState()) && _libraryModel.isSignedIn()) {
            _listener.onSignInSucceeded();
        } else {
            // A failed SignIn is not terminal and would stay the model's current operation,
            // blocking every later update and sign-in; cancelling it removes it.
            if (OperationState.FAILED.equals(operation.getState())) {
                operation.cancel();
            }
            _listener.onSignInFailed();
        }
    }
}
