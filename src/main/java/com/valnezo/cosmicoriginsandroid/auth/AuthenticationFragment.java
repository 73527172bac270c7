/*
 * Collects credentials in an AlertDialog, checks them locally and starts the sign-in through a new
 * AuthenticationHandler. A progress dialog shows until the handler reports back. The collaborators
 * come only from init, so an instance restored by the system lacks them and removes itself in
 * onCreate. The sign-in button is wired in onStart, not through the builder, so a click leaves the
 * dialog open. The handler's answers arrive on the main thread. They dismiss the progress dialog
 * and then either close this dialog or show an error and clear the password.
 */
package com.valnezo.cosmicoriginsandroid.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;

/**
 * Sign-in dialog: e-mail and password fields, plus the create-account and forgot-password links
 * when the SignInUi settings give their URLs. It closes once the user is signed in; a refused
 * sign-in keeps it open with a message.
 */
public class AuthenticationFragment extends DialogFragment implements AuthenticationHandler.Listener {
    private LibraryModel _libraryModel;
    private AuthenticationHandlerFactory _handlerFactory;
    private AuthProgressDialogFactory _progressDialogFactory;
    private NetworkUtils _networkUtils;
    private ConfigService _configService;

    private EditText _emailField;
    private EditText _passwordField;
    private TextView _messageView;
    private ProgressDialog _progressDialog;

    /**
     * Must be called before the dialog is shown.
     */
    public void init(LibraryModel libraryModel, AuthenticationHandlerFactory handlerFactory,
            AuthProgressDialogFactory progressDialogFactory, NetworkUtils networkUtils, ConfigService configService) {
        _libraryModel = libraryModel;
        _handlerFactory = handlerFactory;
        _progressDialogFactory = progressDialogFactory;
        _networkUtils = networkUtils;
        _configService = configService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system restores a dialog without calling init, so a restored one is removed without
        // being built; the menu opens a fresh one.
        if (_libraryModel == null) {
            // With dialog mode turned off, onCreateDialog is not called; it would otherwise read
            // the null _configService.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is passed; setView places the view inside the AlertDialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_authentication, null);
        _emailField = (EditText) view.findViewById(R.id.auth_email);
        _passwordField = (EditText) view.findViewById(R.id.auth_password);
        _messageView = (TextView) view.findViewById(R.id.auth_message);

        setUpLink((TextView) view.findViewById(R.id.auth_create_account), _configService.getString(ConfigService.CREATE_ACCOUNT_URL));
        setUpLink((TextView) view.findViewById(R.id.auth_forgot_password), _configService.getString(ConfigService.FORGOT_PASSWORD_URL));

        // The sign-in button's listener is set in onStart, so a click does not close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.auth_title)
                .setView(view)
                .setPositiveButton(R.string.auth_sign_in, null)
                .setNegativeButton(R.string.auth_cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // No dialog when a restored fragment is being removed (see onCreate).
        if (dialog != null) {
            // getButton returns the button only once the dialog is shown, which DialogFragment
            // does in super.onStart, so this must come after that call.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });
        }
    }

    /**
     * A link shows only when its URL is set, and opens that URL in the browser.
     */
    private void setUpLink(TextView link, final String url) {
        if (Strings.isNullOrEmpty(url)) {
            link.setVisibility(View.GONE);
            return;
        }
        link.setVisibility(View.VISIBLE);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    private void signIn() {
        // Only the e-mail is trimmed; the password is used exactly as typed, spaces included.
        String email = _emailField.getText().toString().trim();
        String password = _passwordField.getText().toString();

        // The check runs after trimming, so an address made only of spaces counts as empty.
        if (email.isEmpty() || password.isEmpty()) {
            showMessage(R.string.auth_error_empty_fields);
            return;
        }
        // Checked before any progress dialog or handler is made, so an offline attempt only shows
        // a message.
        if (!_networkUtils.isOnline()) {
            showMessage(R.string.auth_error_offline);
            return;
        }

        // Hides a message left over from an earlier attempt.
        _messageView.setVisibility(View.GONE);
        // Kept until a listener callback calls hideProgress.
        _progressDialog = _progressDialogFactory.show(getActivity());
        // A new handler for each attempt, with this fragment as its listener; the answer comes
        // later, on the main thread.
        _handlerFactory.create(_libraryModel, this).signIn(email, password);
    }

    private void showMessage(int messageId) {
        _messageView.setText(messageId);
        _messageView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // Null after the first dismissal, so a repeated call does nothing.
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    @Override
    public void onSignInSucceeded() {
        hideProgress();
        // The dialog may have been closed while the sign-in ran.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSignInFailed() {
        hideProgress();
        // The fields belong to a dialog that may already be gone when the answer arrives; the
        // password is cleared so the next attempt needs it typed again.
        if (isAdded()) {
            _passwordField.setText("");
            showMessage(R.string.auth_error_sign_in_failed);
        }
    }
}
