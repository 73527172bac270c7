/*
 * Exposes two methods to page JavaScript through the WebView bridge. openInNewWindow routes a URI
 * by its scheme: navto and goto URIs go to the injected NavigationController on the main thread,
 * file URIs try three view intents in turn, and any other scheme gets a plain ACTION_VIEW intent.
 * jsEvent forwards pointer events unchanged to the JavascriptEventHandler supplied at
 * construction. Every intent is started only after tryIntent finds an activity that resolves it.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;

import java.util.List;

import javax.inject.Inject;

public class WebOverlayJavascriptInterface {

	/// Constants ///
	private static final String SCHEME_NAVTO = "navto";
	private static final String SCHEME_GOTO = "goto";
	private static final String SCHEME_FILE = "file";

	/// Members ///
	private JavascriptEventHandler _handler;

	/// Dependencies ///
	@Inject NavigationController _navigationController;

	/**
	 * Rejects a null handler here so that jsEvent can call it without a check; injection fills
	 * _navigationController before that check runs.
	 */
	WebOverlayJavascriptInterface(JavascriptEventHandler handler) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}
		_handler = handler;
	}

    @JavascriptInterface
	public void openInNewWindow(String uriString) {
        // A null or empty string returns at once without logging or opening anything.
        if (!Strings.isNullOrEmpty(uriString)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s",
                    uriString);
            // Schemes are compared ignoring case, so "NAVTO:" also matches; a URI with no scheme
            // gives a null scheme, matches none of the three checks and reaches the final generic
            // branch.
            final Uri uri = Uri.parse(uriString);
            // Special handling for navto uri.
            if (SCHEME_NAVTO.equalsIgnoreCase(uri.getScheme())) {
                // WebView calls @JavascriptInterface methods on a background thread, so navigation
                // is posted to the main looper and runs after this method has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            }
            // Special handling for goto uri.
            else if (SCHEME_GOTO.equalsIgnoreCase(uri.getScheme())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            }
            // Special handling for file URIs.
            else if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                // All three intents are built first, then tried in order; the first one that
                // resolves is started and the rest are skipped. For example, if the first explicit
                // component is not installed, its query comes back empty and the second intent is
                // tried.
                boolean isHandled = false;
                // Try Chrome
                Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
                chromeIntent.setDataAndType(uri, "multipart/related");
                chromeIntent.setClassName("com.android.chrome",
                        "com.android.chrome.Main");

                // Try generic browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setDataAndType(uri, "text/html");
                browserIntent.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");

                // Try any browser
                Intent browsableIntent = new Intent(Intent.ACTION_VIEW);
                browsableIntent.setDataAndType(uri, "text/html");
                // This one names no class, so any activity that handles browsable text/html can
                // resolve it.
                browsableIntent.addCategory(Intent.CATEGORY_BROWSABLE);

                if (tryIntent(chromeIntent)) {
                    isHandled = true;
                } else if (tryIntent(browserIntent)) {
                    isHandled = true;
                } else if (tryIntent(browsableIntent)) {
                    isHandled = true;
                }

                // When none of the three resolves, the URI is only logged; no plain ACTION_VIEW
                // attempt is made for file URIs.
                if (!isHandled) {
                    DpsLog.e(DpsLogCategory.WEBVIEW,
                            "No available activity for %s", uriString);
                }
            }
            // All other URIs processed as a regular URIs (launch external
            // browser).
            else {
                // Covers every remaining scheme, for example http or https, letting the system
                // pick a handler.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!tryIntent(intent)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW,
                            "No available activity for %s", uriString);
                }
            }
        }
	}

    @JavascriptInterface
	public void jsEvent(String type, int x, int y, boolean consumed) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE,
				"received event! Type: [%s], Position: [%d, %d], consumed: %s", type,
				x, y, consumed);
		// Runs on the bridge thread; any move to the UI thread is left to the handler.
		_handler.onJSEvent(type, x, y, consumed);
	}

	/**
	 * Returns true only when a current activity exists and at least one activity matches the
	 * intent, and in that case starts the intent from that activity. With no current activity the
	 * error is logged and the result is false.
	 */
	private boolean tryIntent(Intent intent) {
		boolean isAvailable = false;
		List<ResolveInfo> activities = null;
		Context context = MainApplication.getCurrentActivity();
		if (context != null) {
			activities = context
                    .getPackageManager()
                    .queryIntentActivities(intent, 0);
		} else {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, "No context available for processing JS events.");
		}
		if (activities != null && !activities.isEmpty()) {
			isAvailable = true;
			context.startActivity(intent);
		}
		return isAvailable;
	}
}
