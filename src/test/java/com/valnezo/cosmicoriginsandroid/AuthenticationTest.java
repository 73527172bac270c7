/*
 * Drives sign-in and sign-out through the library screen's menu, dialog and entitlement banner
 * against the server that AppHarness starts, and records what the model and the authentication
 * provider report. setUp waits for the start's library update to end before adding its two
 * handlers, so _events holds only what each test causes: the simple names of the state-changing
 * operations the model takes on, and the provider's signedIn values, in order of arrival. Tests
 * compare _events with exact lists and wait through AppHarness.waitFor, 30 s at most, for results
 * that arrive asynchronously, such as the dialog closing.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.auth.AuthenticationFragment;
import com.valnezo.cosmicoriginsandroid.library.EntitlementBannerView;
import com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApi;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and sign-out as a reader does them on the library screen, against the stand-in
 * entitlement server: the options menu's authenticate item opens the sign-in dialog, its sign-in
 * button runs LibraryModel.signIn, and the same item signs out once signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * The credentials these tests expect the server to accept.
     */
    private static final String EMAIL = "reader@example.com";
    private static final String PASSWORD = "stargazer";

    private LibraryActivity _activity;
    private LibraryModel _model;
    /** The state-changing operations the model takes on, and the authentication-changed values, in order. */
    private final List<String> _events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The activity's own model, read from its field, so the test watches the same instance the
        // UI drives.
        _model = _activity._libraryModel;
        // Waiting for an idle model before the handlers are added keeps the start's LibraryUpdate
        // out of _events, so the exact lists compared later hold.
        awaitIdleModel();
        _model.getChangedSignal().add(new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                // Read once per dispatch; a change that released the operation finds null and
                // records nothing, so only operations taken on are listed.
                Operation<?> operation = _model.getCurrentStateChangingOperation();
                for (PropertyChange<LibraryModel> change : changes) {
                    if (change.getPropertyName().equals(LibraryModel.CURRENT_STATE_CHANGING_OPERATION) && operation != null) {
                        _events.add(operation.getClass().getSimpleName());
                    }
                }
            }
        });
        _activity._authenticationProvider.getAuthenticationChangedSignal().add(new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean value) {
                // Records provider changes as signedIn=true or signedIn=false.
                _events.add("signedIn=" + value);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void rightCredentialsSignInFromTheMenu() throws Exception {
        // Signed out at the start, so the menu item shows its signed-out title.
        assertEquals(string(R.string.authenticationTitleSignedOut), menuTitle());

        signInThroughTheDialog();

        assertTrue(_model.isSignedIn());
        assertEquals(string(R.string.authenticationTitleSignedIn), menuTitle());
        // The sign-in ran as the model's operation, the provider told of the change, then the library updated.
        assertEquals(Arrays.asList("SignIn", "signedIn=true", "LibraryUpdate"), _events);
        // The last dialog shown is the sign-in's progress dialog, and it has been dismissed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse("the progress dialog is gone", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A refused sign-in leaves the dialog open with its message, and must not leave the failed SignIn
     * holding the model: the reader can try again at once and later library updates still run.
     */
    @Test
    public void wrongPasswordIsRefusedAndTheReaderCanTryAgain() throws Exception {
        AuthenticationFragment dialog = openDialogFromMenu();
        submit(dialog, EMAIL, "not-the-password");
        final TextView message = view(dialog, R.id.auth_message);
        // The refusal comes back asynchronously, so the test waits for the message to become
        // visible.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.getVisibility() == View.VISIBLE;
            }
        }));

        assertEquals(string(R.string.auth_error_sign_in_failed), message.getText().toString());
        // The password field is cleared and the e-mail kept, so only the password needs typing
        // again.
        assertEquals("", this.<EditText>view(dialog, R.id.auth_password).getText().toString());
        assertEquals(EMAIL, this.<EditText>view(dialog, R.id.auth_email).getText().toString());
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(_model.isSignedIn());
        assertEquals(string(R.string.authenticationTitleSignedOut), menuTitle());
        assertFalse(_events.contains("signedIn=true"));
        assertNull("the failed sign-in no longer holds the model", _model.getCurrentStateChangingOperation());

        // A second try on the same dialog succeeds, so nothing left by the first try blocks it.
        submit(dialog, EMAIL, PASSWORD);
        awaitSignedIn(dialog);
        assertTrue(_model.isSignedIn());
    }

    @Test
    public void anEmptyFieldIsRefusedByTheDialogWithoutAsking() throws Exception {
        AuthenticationFragment dialog = openDialogFromMenu();
        TextView message = view(dialog, R.id.auth_message);

        submit(dialog, EMAIL, "");
        // Checked right after the click, without waiting: the dialog rejects empty fields before
        // any request.
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(string(R.string.auth_error_empty_fields), message.getText().toString());

        // The e-mail address is trimmed before the check.
        submit(dialog, "   ", PASSWORD);
        assertEquals(string(R.string.auth_error_empty_fields), message.getText().toString());

        // Runs posted work, then confirms the dialog stayed open and that no operation started.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getDialog().isShowing());
        assertTrue("no sign-in was started", _events.isEmpty());
        assertNull(_model.getCurrentStateChangingOperation());
    }

    @Test
    public void theMenuSignsOutOnceSignedIn() throws Exception {
        signInThroughTheDialog();
        assertEquals(string(R.string.authenticationTitleSignedIn), menuTitle());
        // While signed in, the banner's sign-in does not open the dialog.
        bannerApi().signIn();
        ShadowLooper.idleMainLooper();
        // No fragment under the dialog tag means the banner's sign-in opened nothing.
        assertNull(_activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
        // Drops the sign-in's events so that only the sign-out is compared.
        _events.clear();

        shadowOf(_activity).clickMenuItem(R.id.menu_authenticate);
        // The sign-out is over once the model is signed out and its SignOut operation has released
        // it.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !_model.isSignedIn() && _model.getCurrentStateChangingOperation() == null;
            }
        }));

        assertEquals(string(R.string.authenticationTitleSignedOut), menuTitle());
        // SignOut, then the provider's change; unlike after a sign-in, no LibraryUpdate follows.
        assertEquals(Arrays.asList("SignOut", "signedIn=false"), _events);
        assertNull("signing out opens no dialog", _activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
    }

    @Test
    public void theEntitlementBannerOpensTheSignInDialog() throws Exception {
        // Calls the Java side of the banner's JavaScript interface directly, as the banner's page
        // script would.
        bannerApi().signIn();
        ShadowLooper.idleMainLooper();

        AuthenticationFragment dialog = (AuthenticationFragment) _activity.getFragmentManager()
                .findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG);
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    /** Signs in with the reader account and waits for the library update that follows. */
    private void signInThroughTheDialog() throws Exception {
        AuthenticationFragment dialog = openDialogFromMenu();
        submit(dialog, EMAIL, PASSWORD);
        awaitSignedIn(dialog);
    }

    private void awaitSignedIn(AuthenticationFragment dialog) throws Exception {
        // isAdded turns false once the fragment is removed after a successful sign-in.
        assertTrue("the dialog closes once signed in", waitFor(closed(dialog)));
        // Then the library update that follows sign-in must have started and ended.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _events.contains("LibraryUpdate") && _model.getCurrentStateChangingOperation() == null;
            }
        }));
    }

    private AuthenticationFragment openDialogFromMenu() {
        // The dialog is shown through a fragment transaction that runs on the main looper, hence
        // the idle before the lookup.
        shadowOf(_activity).clickMenuItem(R.id.menu_authenticate);
        ShadowLooper.idleMainLooper();
        AuthenticationFragment dialog = (AuthenticationFragment) _activity.getFragmentManager()
                .findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private void submit(AuthenticationFragment dialog, String email, String password) {
        // Both fields are set before the positive button is clicked, which submits them.
        this.<EditText>view(dialog, R.id.auth_email).setText(email);
        this.<EditText>view(dialog, R.id.auth_password).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(AuthenticationFragment dialog, int id) {
        // Unchecked cast: a wrong V surfaces as a ClassCastException where the caller assigns the
        // result.
        return (V) dialog.getDialog().findViewById(id);
    }

    private AuthenticationApi bannerApi() {
        // The first banner found in the window's view tree.
        EntitlementBannerView banner = find(_activity.getWindow().getDecorView(), EntitlementBannerView.class);
        // The object the banner registered for its page's script under AUTHENTICATION_API.
        return (AuthenticationApi) shadowOf(banner).getJavascriptInterface(EntitlementBannerView.AUTHENTICATION_API);
    }

    private static <V> V find(View view, Class<V> type) {
        // Depth first; returns the first match or null, whereas AppHarness.collect gathers every
        // match.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String menuTitle() {
        // Idles first so that a pending menu refresh after a sign-in change is applied before the
        // title is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(_activity).getOptionsMenu().findItem(R.id.menu_authenticate).getTitle().toString();
    }

    private String string(int id) {
        return _activity.getString(id);
    }

    private static Callable<Boolean> closed(final AuthenticationFragment dialog) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once the fragment is no longer attached, which happens when the dialog is
                // dismissed.
                return !dialog.isAdded();
            }
        };
    }

    private void awaitIdleModel() throws Exception {
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _model.getCurrentStateChangingOperation() == null;
            }
        }));
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Every wait in this class allows 30 s.
        return AppHarness.waitFor(condition, 30);
    }
}
