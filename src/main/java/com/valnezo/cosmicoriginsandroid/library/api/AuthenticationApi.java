/*
 * Lets JavaScript in a WebView read the sign-in state and ask for sign-in, and pushes each later
 * change in that state back into the same WebView. Calls from JavaScript come through the two
 * @JavascriptInterface methods. Those methods query the AuthenticationProvider, or hand sign-in
 * off to the LibraryActivity. The constructor subscribes a handler to the provider's changed
 * signal. On every dispatch, that handler wraps the new value in a JSON object and sends it
 * through JavascriptApiUtils. The subscription stays in place until release is called.
 */
package com.valnezo.cosmicoriginsandroid.library.api;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.JsonUtils;

import org.json.JSONObject;

public class AuthenticationApi {
    /**
     * Passed as the path argument of every sendBridgeUpdate call this object makes.
     */
    public static final String JAVASCRIPT_PATH = "authenticationService";

    private LibraryActivity _libraryActivity;
    private WebView _webView;

    JavascriptApiUtils _javascriptUtils;
    JsonUtils _jsonUtils;
    AuthenticationProvider _authenticationProvider;

    AuthenticationApi(AuthenticationProvider authenticationProvider,
            JavascriptApiUtils javascriptApiUtils,
            JsonUtils jsonUtils,
            LibraryActivity libraryActivity,
            WebView webView) {
        this._authenticationProvider = authenticationProvider;
        this._javascriptUtils = javascriptApiUtils;
        this._jsonUtils = jsonUtils;
        this._libraryActivity = libraryActivity;
        this._webView = webView;

        // The handler is added here and removed by release, once the activity is destroyed.
        this._authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Removes the handler the constructor added, so the provider's signal no longer keeps this
     * object and its WebView. Called when the activity is destroyed.
     */
    public void release() {
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authenticationChangedHandler);
    }

    @JavascriptInterface
    public boolean getIsAuthenticated() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "inbound JSI: getIsAuthenticated()");
        return _authenticationProvider.isAuthenticated();
    }

    @JavascriptInterface
    public void signIn() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "inbound JSI: signIn()");
        // When the user is already authenticated this does nothing, so repeated calls from
        // JavaScript open the screen at most once per signed-out state.
        if (!_authenticationProvider.isAuthenticated()) {
            this._libraryActivity.showAuthentication();
        }
    }

    /**
     * Field initializers run before the constructor body, so this handler is already set when the
     * constructor adds it to the signal.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isAuthenticated) {
            // A dispatch of true builds an object from the key "isUserAuthenticated" and the value
            // true. That object is then sent on the "authenticationService" path.
            JSONObject javascriptObject = _jsonUtils.createJsonObject("isUserAuthenticated", isAuthenticated);
            _javascriptUtils.sendBridgeUpdate(_webView, JAVASCRIPT_PATH, javascriptObject);
        }
    };
}
