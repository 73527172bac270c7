package com.valnezo.cosmicoriginsandroid.utils;

import android.webkit.WebView;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utils class that helps generate valid Javascript strings for various purposes
 */
@Singleton
public class JavascriptApiUtils {
    private static final String SCHEME_PREFIX = "javascript:";
    private static final String BRIDGE_PREFIX = "adobeDPS._bridge.partialInput('";
    public static final String BRIDGE_UPDATE_METHOD = "_update";
    private static final String PATH_KEY = "path";
    public static final String UPDATE_KEY = "update";

    @Inject
    public JavascriptApiUtils() {

    }

    /**
     * Call the Adobe JS Bridge update method via a JS string
     * @param webView The webView to use to perform the update
     * @param path The path to the object being updated
     * @param update A JSON object containing value updates for keys of a partial JS object
     */
    public void sendBridgeUpdate(WebView webView, String path, JSONObject update) {
        // The script is built on the caller's thread. Only loadUrl is posted to the WebView's
        // thread.
        final String js = createBridgeScript(path, UPDATE_KEY, update, BRIDGE_UPDATE_METHOD);
        // Hand off a dispatch to the webView's message loop
        webView.post(new Runnable() {
            @Override
            public void run() {
                DpsLog.d(DpsLogCategory.WEBVIEW, "JS: %s", js);
                // The "javascript:" scheme makes loadUrl evaluate the string in the page that is
                // currently loaded.
                webView.loadUrl(SCHEME_PREFIX + js);
            }
        });
    }

    /**
     * Create a JS string that can be used as the web argument for loadUrl() that will call one of the DPS bridge
     * partialInput methods.
     * @param path A valid path to the bridge object that is to be updated
     * @param objectKey The key to use where the value object corresponds to how the property should be updated
     * @param value A data object to be encoded that will be used as portions of data to update
     * @param methodName A valid bridge method to call to process the data
     * @return A string that would perform the purpose of executing the bridge method
     */
    public static String createBridgeScript(String path, String objectKey, JSONObject value, String methodName) {
        // Build up a JSON partial object representing the data to go the method, since every
        // method call would be called with partialInput
        JSONArray bridgeInput = new JSONArray();
        // If a put fails, the error is only logged. The script is still built from whatever was
        // added before the failure.
        JSONObject partialInput = new JSONObject();
        try {
            partialInput.put(PATH_KEY, path);
            partialInput.put(objectKey, value);
            bridgeInput.put(partialInput);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.UTILS, e);
        }
        // Pick a random callback id to use. This is the base JS (not doing anything yet)
        String callbackId = UUID.randomUUID().toString();
        // Escaped for the single-quoted script string, so the bridge receives the JSON text as it is.
        // A percent sign is written as \x25 because loadUrl decodes percent escapes in the script.
        String data = bridgeInput.toString().replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25");
        // The first call carries the JSON data with index 0 and final flag false. Its shape is
        // partialInput('<id>', 0, '<json>', false);
        String[] jsDataCall = {
                BRIDGE_PREFIX, callbackId, "', 0, '", data, "', false);"};
        // The second call carries the method name with index 1 and final flag true, under the same
        // id.
        String jsMethodCall = BRIDGE_PREFIX + callbackId + "', 1, '" + methodName + "', true);";

        // JS is built, return the built script
        StringBuilder script = new StringBuilder();
        for(String part : jsDataCall) {
            script.append(part);
        }
        // The order matters: the data call is emitted before the method-name call.
        script.append(jsMethodCall);
        return script.toString();
    }
}
