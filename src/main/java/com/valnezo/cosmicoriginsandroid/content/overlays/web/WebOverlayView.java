/*
 * WebView that shows one web overlay's page and splits each touch gesture between itself and a
 * shared central gesture detector. onTouchEvent copies the down and up events and offsets
 * coordinates by how far the view has moved on screen since the gesture's down. routeEvent then
 * sends events to the central detector while the target is UNKNOWN or CENTRAL, or to the WebView
 * itself once the target is WEBVIEW. In that case the stored down event is replayed first. Package
 * classes pick the target through setGestureTarget and the consume methods. loadContent,
 * reloadContent and unloadContent manage the page, and onPageFinished from the client shows the
 * view and marks it ready.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.overlays.IOverlayDataStore;
import com.valnezo.cosmicoriginsandroid.content.overlays.MotionEventCache;
import com.valnezo.cosmicoriginsandroid.content.overlays.OverlayLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.WebviewOverlay;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnDoubleTapListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.OnGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.VisibilityOverrider;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.UriUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.web.DpsWebChromeClient;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends WebView implements VisibilityOverrider, MotionEventCache, IContent, HasOnGestureListener, HasOnDoubleTapListener {

   private WebviewOverlay _overlay = null;
   /**
    * True only after loadUrl was issued for a resolvable URI, so repeated loadContent calls do
    * nothing.
    */
   private boolean _hasLoaded = false;

   /**
    * Whether the stored down event has already reached the WebView in the current gesture; cleared
    * on every ACTION_DOWN so it is sent at most once per gesture.
    */
   boolean _hasSentDownToWebView = false;
   /**
    * Receiver of the rest of the current gesture; reset to UNKNOWN on each ACTION_DOWN.
    */
   GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

   /**
    * Screen position of the view at the gesture's ACTION_DOWN, the origin that later events are
    * offset against.
    */
   private int _gestureViewLocationX = 0;
   private int _gestureViewLocationY = 0;

   /**
    * Copies made with MotionEvent.obtain; the previous ones are recycled when the next ACTION_DOWN
    * replaces them, unless a retrieve method has already handed them out.
    */
   private MotionEvent _latestDownEvent = null;
   private MotionEvent _latestUpEvent = null;

   private OverlayLifecycleDelegate _lifecycleDelegate;
   private OnGestureListener.SimpleOnGestureListener _localGestureListener;

   @Inject
   SignalFactory _signalFactory;

   @Inject
   FolioViewGestureDetector _centralGestureDetector;

   @Inject
   BackgroundExecutor _backgroundExecutor;

   @Inject
   NetworkUtils _networkUtils;

   /**
    * Name under which the bridge object is exposed to page scripts.
    */
   private static final String INTERFACE_NAME_IN_JS = "_adobedps_native";

   public WebOverlayView(final WebviewOverlay overlay, IOverlayDataStore store, Context context)
   {
      super(context);
      // Stays hidden until a page has finished loading (see makeVisible).
      this.setVisibility(View.INVISIBLE);

      // The injection call below must come before the lifecycle delegate is built, since the
      // delegate receives _backgroundExecutor, which is null until injection.
      _overlay = overlay;
      ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

      if (_overlay.contentDescriptionForAutomation != null)
         this.setContentDescription(_overlay.contentDescriptionForAutomation);

      initViews();
      _localGestureListener = new WebOverlayViewGestureListener(this);
      _lifecycleDelegate = new WebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Returning false declines the gesture, so this view gets no more events from it.
      if (!_overlay.userInteractionEnabled)
         return false;

      int action = event.getActionMasked();

      // A second finger forces central handling until the next ACTION_DOWN resets the target. This
      // check runs before the DOWN branch, which never matches POINTER_DOWN.
      if (action == MotionEvent.ACTION_POINTER_DOWN) {
         // If there is more than one finger down, we have to handle this centrally.
         this.setGestureTarget(GestureTarget.CENTRAL);
      }

      int[] locationOfView = new int[2];
      this.getLocationOnScreen(locationOfView);

      if (action == MotionEvent.ACTION_DOWN) {
         resetGestureState(event, locationOfView);
      } else if (action == MotionEvent.ACTION_UP) {
         // The up copy is kept so consumeSingleTap can later replay a full down/up pair to the
         // WebView.
         this.setLatestUpEvent(MotionEvent.obtain(event));
      }

      // To translate our coordinates so they are relative to the webview, we need to get the delta from
      // the last position and calculate the delta of the movement from the previous movement.
      int dx = locationOfView[0] - _gestureViewLocationX;
      // This keeps coordinates in the frame the view had at ACTION_DOWN. Example: at down the view
      // is at y=100 with the finger at local y=200. The view then moves to y=40, so the same
      // screen point reads as local 260; dy=-60 gives y=200 again.
      int dy = locationOfView[1] - _gestureViewLocationY;
      
      float x = event.getX() + dx;
      float y = event.getY() + dy;

      DpsLog.d(DpsLogCategory.WEBVIEW, "TOUCH EVENT [%d] [%f, %f]; REL:[%f, %f] RAW:[%f, %f] Action=%d; ox=%d, oy=%d",
            event.hashCode(), event.getX(), event.getY(), x, y, event.getRawX(), event.getRawY(), action, dx, dy);
      DpsLog.d(DpsLogCategory.WEBVIEW, "SCROLL DETAILS sX=%d, sY=%d hSE=%d, hSO=%d; hSR=%d; vSE=%d, vSO=%d, vSR=%d",
         getScrollX(), getScrollY(), computeHorizontalScrollExtent(), computeHorizontalScrollOffset(), computeHorizontalScrollRange(),
         computeVerticalScrollExtent(), computeVerticalScrollOffset(), computeVerticalScrollRange());

      DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND TO GT=%s", _gestureTarget);
      
      // Returning true keeps every later event of the gesture coming to this view.
      routeEvent(event, action, x, y);
      return true;
   }

   private void routeEvent(MotionEvent event, int action, float x, float y) {
      if (_gestureTarget == GestureTarget.CENTRAL) {
         // Only this branch writes the offset coordinates into the event itself.
         event.setLocation(x, y);
         DpsLog.d(DpsLogCategory.WEBVIEW, "ShortCircuiting touchEvent; Action=%d NEW: [%f, %f]", action, event.getX(), event.getY());
         _centralGestureDetector.onTouchEvent(event);
      } else if (_gestureTarget == GestureTarget.WEBVIEW) {
         // The WebView must see the ACTION_DOWN before any later event, so the stored copy is
         // replayed once. The flag is shared with consumeDownEvent.
         if (!_hasSentDownToWebView) {
            super.onTouchEvent(getLatestDownEvent());
            _hasSentDownToWebView = true;
         }

         super.onTouchEvent(event);
      } else {
         // Scroll or movement not over yet.  Send it through to be evaluated.
         _centralGestureDetector.onTouchEvent(event);
      }
   }

   /**
    * Recycles the previous gesture's event copies, stores a fresh copy of this down, and resets
    * the target, the replay flag and the origin.
    */
   private void resetGestureState(MotionEvent event, int[] locationOfView) {
      MotionEvent latestUp = this.getLatestUpEvent();
      this.setLatestUpEvent(null);
      if (latestUp != null) {
         latestUp.recycle();
      }

      MotionEvent latestDown = this.getLatestDownEvent();
      this.setLatestDownEvent(MotionEvent.obtain(event));

      if (latestDown != null) {
         latestDown.recycle();
      }

      // Old and new scroll values are equal, so this reports the current position without any
      // scroll having happened.
      onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

      _hasSentDownToWebView = false;
      _gestureViewLocationX = locationOfView[0];
      _gestureViewLocationY = locationOfView[1];
      _gestureTarget = GestureTarget.UNKNOWN;
   }

   /**
    * Hands the stored down event to the caller and clears the field, so resetGestureState will not
    * recycle it; the caller then owns it.
    */
   public MotionEvent retrieveLatestDownEventForConsumption() {
      MotionEvent latestDown = this.getLatestDownEvent();
      this.setLatestDownEvent(null);
      return latestDown;
   }

   public MotionEvent retrieveLatestUpEventForConsumption() {
      MotionEvent latestUp = this.getLatestUpEvent();
      this.setLatestUpEvent(null);
      return latestUp;
   }

   public OnGestureListener getOnGestureListener() {
      return _localGestureListener;
   }

   /**
    * The same listener object serves both the gesture and double-tap interfaces.
    */
   public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
      return _localGestureListener;
   }

   public View getView() {
      return this;
   }

   public IContentLifecycle getLifecycleDelegate() {
      return _lifecycleDelegate;
   }

   /**
    * Always reports itself visible, even while the View visibility is INVISIBLE.
    */
   public boolean actingVisible() {
      return true;
   }

   boolean isAutoStart() {
      return _overlay.autoStart;
   }

   void consumeTouchEvent(MotionEvent event) {
      super.onTouchEvent(event);
   }

   /**
    * Replays the stored down and up copies straight to the WebView, so a tap the central detector
    * examined still reaches the page.
    */
   void consumeSingleTap() {
      this.consumeTouchEvent(getLatestDownEvent());
      this.consumeTouchEvent(getLatestUpEvent());
   }

   /**
    * Shares the once-per-gesture guard with routeEvent, so the down is never delivered twice.
    */
   void consumeDownEvent() {
      if (!_hasSentDownToWebView) {
         this.consumeTouchEvent(getLatestDownEvent());
         _hasSentDownToWebView = true;
      }
   }

   boolean isUserInteractionEnabled() {
      return _overlay.userInteractionEnabled;
   }

   GestureTarget getGestureTarget() {
      return _gestureTarget;
   }

   void setGestureTarget(GestureTarget gestureTarget) {
      _gestureTarget = gestureTarget;
   }

   MotionEvent getLatestDownEvent() {
      return _latestDownEvent;
   }

   /**
    * This and the getters below expose the protected compute*Scroll* values to classes in this
    * package.
    */
   int getVerticalScrollExtent() {
      return computeVerticalScrollExtent();
   }

   int getVerticalScrollOffset() {
      return computeVerticalScrollOffset();
   }

   int getVerticalScrollRange() {
      return computeVerticalScrollRange();
   }

   int getHorizontalScrollExtent() { return computeHorizontalScrollExtent(); }

   int getHorizontalScrollOffset() {
      return computeHorizontalScrollOffset();
   }

   int getHorizontalScrollRange() {
      return computeHorizontalScrollRange();
   }

   /**
    * Called by the client only for pages other than about:blank.
    */
   void onPageFinished() {
      this.makeVisible();
      _lifecycleDelegate.setReadyToDisplay(true);
   }

   void makeVisible() {
      this.setVisibility(View.VISIBLE);
      onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
   }

   void loadContent() {
      DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for WebOverlayView: %s", _hasLoaded, _overlay.uri);
      if (!_hasLoaded) {
         // With overview mode and a wide viewport, the page is laid out at its own width and
         // zoomed out to fit the view.
         if (_overlay.scaleContentToFit) {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
         }

         if (_overlay.useTransparentBackground) {
            this.setBackgroundColor(Color.TRANSPARENT);
            // The software layer is used only on API level 15; other levels keep the default layer
            // type.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
               setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
         }

         // If the URI is not resolvable, _hasLoaded stays false, so a later loadContent call tries
         // again.
         if (UriUtils.isResolvableUri(_overlay.uri, _networkUtils)) {
            String urlToLoad = _overlay.uri.toString();
            DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", urlToLoad);
            this.loadUrl(urlToLoad);

            _hasLoaded = true;
         }
      }
   }

   void reloadContent() {
      DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoaded=%s for WebOverlayView: %s", _hasLoaded, _overlay.uri);
      // Clearing the flag first makes loadContent load even when a page is already loaded.
      _hasLoaded = false;
      loadContent();
   }

   void unloadContent() {
      DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for WebOverlayView: %s", _hasLoaded, _overlay.uri);
      this.setVisibility(View.INVISIBLE);
      // The client skips about:blank in onPageStarted and onPageFinished, so this injects no
      // scripts and does not make the view visible again.
      loadUrl("about:blank");

      _hasLoaded = false;
      _lifecycleDelegate.setReadyToDisplay(false);
   }

   private void setLatestDownEvent(MotionEvent latestDownEvent) {
      _latestDownEvent = latestDownEvent;
   }

   private MotionEvent getLatestUpEvent() {
      return _latestUpEvent;
   }

   private void setLatestUpEvent(MotionEvent latestUpEvent) {
      _latestUpEvent = latestUpEvent;
   }

   @SuppressLint("NewApi")
   private void initViews() {
      getSettings().setJavaScriptEnabled(true);
      // Blocks file pages' scripts from reaching other origins on API 16 and above, where the
      // setting exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
         getSettings().setAllowUniversalAccessFromFileURLs(false);

      DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
      // Page scripts reach this object under INTERFACE_NAME_IN_JS; JavascriptEventToViewerGesture
      // turns their calls into gestures for this view.
      this.addJavascriptInterface(new WebOverlayJavascriptInterface(new JavascriptEventToViewerGesture(this)), INTERFACE_NAME_IN_JS);

      this.setWebViewClient(new WebOverlayViewClient());
      this.setWebChromeClient(new DpsWebChromeClient());
   }
}
