/*
 * Turns the central detector's gestures over a web overlay into a choice of target, stored on the
 * view through setGestureTarget. canScroll makes the choice on the first scroll and reports the
 * whole translation consumed while the web view holds it. onFling follows that choice.
 * onSingleTapConfirmed loads the page if needed and decides whether a tap is replayed.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import android.view.MotionEvent;

import com.valnezo.cosmicoriginsandroid.folioview.gesture.OnGestureListener;

/**
 * Gestures the central detector reports over a WebOverlayView. While the target of a gesture is
 * UNKNOWN, the view's touches go to the central detector only; this listener then picks the
 * target. A scroll the page itself can follow goes to the web view, any other scroll stays
 * central. A tap is replayed to the web view, whose event bridge sends it back to the central
 * detector when the page does not use it.
 */
class WebOverlayViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

   private final WebOverlayView _view;

   WebOverlayViewGestureListener(WebOverlayView view) {
      _view = view;
   }

   @Override
   public boolean onDown(MotionEvent e) {
      // Claims the down so the rest of the gesture is reported here.
      return _view.isUserInteractionEnabled();
   }

   /**
    * The translation is a scroll distance as GestureDetector reports it: a positive x moves the
    * content toward its right end. The first scroll of a gesture decides the target. Once the web
    * view has the gesture it scrolls itself from the touches routed to it, so the whole
    * translation is reported consumed; null means the folio scrolls instead.
    */
   @Override
   public ScrollDescriptor canScroll(Vector2D translation) {
      // With interaction disabled, every scroll goes to the folio and the target is left as it is.
      if (!_view.isUserInteractionEnabled()) {
         return null;
      }

      // Only the first scroll of a gesture finds UNKNOWN; later scrolls keep the target set here.
      if (_view.getGestureTarget() == GestureTarget.UNKNOWN) {
         if (canPageScroll(translation)) {
            _view.setGestureTarget(GestureTarget.WEBVIEW);
            // Called only at the moment the web view takes the gesture.
            _view.consumeDownEvent();
         } else {
            _view.setGestureTarget(GestureTarget.CENTRAL);
         }
      }

      if (_view.getGestureTarget() != GestureTarget.WEBVIEW) {
         return null;
      }

      ScrollDescriptor descriptor = new ScrollDescriptor();
      // A copy of the full translation, not the caller's instance, is reported as consumed.
      descriptor.consumed = new Vector2D(translation);
      return descriptor;
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // The web view flings itself from the touches it received.
      return _view.getGestureTarget() == GestureTarget.WEBVIEW;
   }

   /**
    * An overlay that does not start by itself loads its page on the first tap (later loads do
    * nothing). A tap the page has not seen yet is replayed to the web view. When the down event
    * is gone, the tap is the one the page handed back unused, so it is left to the folio.
    */
   @Override
   public boolean onSingleTapConfirmed(MotionEvent e) {
      if (!_view.isUserInteractionEnabled()) {
         return false;
      }

      // Called on every tap of an overlay that does not auto-start.
      if (!_view.isAutoStart()) {
         _view.loadContent();
      }

      // A tap with no down event left is returned unhandled.
      if (_view.getLatestDownEvent() == null) {
         return false;
      }
      _view.consumeSingleTap();
      return true;
   }

   /**
    * Only the axis the translation mostly follows is checked.
    */
   private boolean canPageScroll(Vector2D translation) {
      // Ties go to the horizontal axis. Example: translation (30, -5) with offset 0, extent 300
      // and range 800: 0 + 300 < 800, so the page can scroll. A zero translation finds no scroll,
      // since neither x > 0 nor x < 0 holds.
      if (Math.abs(translation.x) >= Math.abs(translation.y)) {
         int offset = _view.getHorizontalScrollOffset();
         return translation.x > 0 ? offset + _view.getHorizontalScrollExtent() < _view.getHorizontalScrollRange() : translation.x < 0 && offset > 0;
      } else {
         int offset = _view.getVerticalScrollOffset();
         // Here y is never zero, since |y| exceeds |x|, so a non-positive y means a negative y and
         // asks for an offset above 0.
         return translation.y > 0 ? offset + _view.getVerticalScrollExtent() < _view.getVerticalScrollRange() : offset > 0;
      }
   }
}
