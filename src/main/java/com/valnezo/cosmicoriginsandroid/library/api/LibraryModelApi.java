/*
 * Lets JavaScript in a WebView check whether a subscription is active and open the subscription
 * screen. Changes to that state are pushed back into the WebView. The constructor subscribes a
 * handler to the LibraryModel's changed signal. The handler ignores every batch of property
 * changes that does not include IS_CURRENTLY_SUBSCRIBED. For a batch that does, it sends the
 * model's current subscription state under the key "activeSubscription" on the "receiptService"
 * path. The two @JavascriptInterface methods either read the model or defer to the
 * LibraryActivity.
 */
package com.valnezo.cosmicoriginsandroid.library.api;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.JsonUtils;

import java.util.List;

import org.json.JSONObject;

public class LibraryModelApi {

    public static final String JAVASCRIPT_PATH = "receiptService";

    private LibraryModel _libraryModel;
    private LibraryActivity _libraryActivity;
    private WebView _webView;

    private JavascriptApiUtils _javascriptUtils;
    private JsonUtils _jsonUtils;

    LibraryModelApi(LibraryModel libraryModel, JavascriptApiUtils javascriptApiUtils, JsonUtils jsonUtils, LibraryActivity libraryActivity, WebView webView) {
        _libraryModel = libraryModel;
        _javascriptUtils = javascriptApiUtils;
        _jsonUtils = jsonUtils;
        _libraryActivity = libraryActivity;
        _webView = webView;

        // The handler is added here and removed by release, once the activity is destroyed.
        _libraryModel.getChangedSignal().add(_libraryModelChangedHandler);
    }

    /**
     * Removes the handler the constructor added, so the model's signal no longer keeps this
     * object and its WebView. Called when the activity is destroyed.
     */
    public void release() {
        _libraryModel.getChangedSignal().remove(_libraryModelChangedHandler);
    }

    /**
     * Set by a field initializer, which runs before the constructor body adds it to the signal.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryModelChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> libraryChanges) {
            boolean isSubscriptionUpdated = false;
            // The flag becomes true once any change names the property, and the "||
            // isSubscriptionUpdated" keeps it true. For the names [A, IS_CURRENTLY_SUBSCRIBED, B]
            // it goes false, true, true. An empty list leaves it false, so nothing is sent.
            for(PropertyChange<LibraryModel> libraryChange : libraryChanges) {
                isSubscriptionUpdated = LibraryModel.IS_CURRENTLY_SUBSCRIBED.equals(libraryChange.getPropertyName()) || isSubscriptionUpdated;
            }
            if(isSubscriptionUpdated) {
                // Reads the model's current value rather than the value carried by the change. A
                // subscribed state gives an empty JSONObject, and an unsubscribed state gives
                // null.
                JSONObject javascriptObject = _libraryModel.isCurrentlySubscribed() ? new JSONObject() : null;
                javascriptObject = _jsonUtils.createJsonObject("activeSubscription", javascriptObject);
                _javascriptUtils.sendBridgeUpdate(_webView, JAVASCRIPT_PATH, javascriptObject);
            }
        }
    };

    @JavascriptInterface
    public void subscribe() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "calling subscribe!!");
        // Unlike signIn in AuthenticationApi, this opens the screen without checking whether a
        // subscription is already active.
        this._libraryActivity.showSubscription();
    }

    @JavascriptInterface
    public boolean hasActiveSubscription() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "calling JSI getActiveSubscription()");
        return this._libraryModel.isCurrentlySubscribed();
    }
}
