/*
 * WebViewClient for WebOverlayView pages. It blocks navigation to URIs that are not resolvable.
 * When a non-blank page starts, it injects two JavaScript files from the app assets. When a
 * non-blank page finishes, it tells the overlay view so the view can show itself. Skipping
 * about:blank matches the URL that unloadContent loads, so unloading neither injects scripts nor
 * shows the view again.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class WebOverlayViewClient extends WebViewClient {
   private static final String EVENT_BRIDGE_JS_LOCATION = "webview/adobe_event_bridge.js";

   @Inject
   NetworkUtils _networkUtils;

   public WebOverlayViewClient()
   {
      ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true cancels the load, so only URIs that UriUtils finds resolvable open in this
      // WebView.
      return !UriUtils.isResolvableUri(Uri.parse(url), _networkUtils);
   }

   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank")) {
         // Both scripts run through javascript: URLs in this order, the new-windows script before
         // the event bridge.
         injectJavascriptAsset(view, "webview/adobedps_new_windows.js");
         injectJavascriptAsset(view, EVENT_BRIDGE_JS_LOCATION);
      }
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      // The cast requires this client to be set only on a WebOverlayView; any other WebView would
      // throw ClassCastException.
      if (!url.equals("about:blank"))
         ((WebOverlayView)view).onPageFinished();
   }

   private void injectDebugScript(WebView view, String url) {
   }

   private void injectJavascriptAsset(WebView view, String assetLocation) {
      // Closer closes the registered asset stream in the finally block whether or not reading
      // succeeds; a failure while closing is ignored.
      Closer closer = Closer.create();

      try {
         InputStream stream = closer.register(view.getContext().getAssets().open(assetLocation));
         // The whole asset is read as UTF-8 and run by loading it as a javascript: URL.
         view.loadUrl("javascript:" + CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8)));
      } catch (IOException e) {
         // A missing or unreadable asset is only logged, and the page goes on loading without that
         // script.
         DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot inject %s", assetLocation);
      } finally {
         try {
            closer.close();
         } catch (IOException e) {
            // NOP
         }
      }
   }
}
