package com.valnezo.cosmicoriginsandroid.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener
{
	@SuppressWarnings("serial")
	public static class Vector2D extends Point
	{
		public Vector2D(final int x, final int y) {
			super(x, y);
		}

		/**
		 * Copies x and y, so later changes to parent do not affect this vector.
		 */
		public Vector2D(final Vector2D parent) {
			super(parent.x, parent.y);
		}
	}

	/**
	 * Both vectors are non-null and start at (0, 0) when constructed, so callers can read them
	 * without a null check.
	 */
	public static class ScrollDescriptor
	{
		public Vector2D consumed = new Vector2D(0, 0);
		public Vector2D delta = new Vector2D(0, 0);
	}

	/**
	 * Default implementation that handles nothing: every boolean callback
	 * returns false, allowScroll passes the translation through unchanged and
	 * canScroll/doScroll return null.
	 */
	public static class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		@Override
		public boolean onUp(final MotionEvent e) {
			return false;
		}

		@Override
		public ScrollDescriptor canScroll(final Vector2D translation) {
			return null;
		}

		@Override
		public Vector2D allowScroll(final Vector2D translation) {
			// Returns the same instance it was given, not a copy, so the caller's changes to the
			// result also change its own argument.
			return translation;
		}

		@Override
		public Vector2D doScroll(final Vector2D consumed, final Vector2D overflow,
				final ScrollDescriptor reference) {
			return null;
		}

		@Override
		public void onCancel() {
		}

		@Override
		public boolean onDown(final MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(final MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
				final float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
			return false;
		}
	}

	void onCancel();

	ScrollDescriptor canScroll(Vector2D translation);

	Vector2D allowScroll(Vector2D translation);

	Vector2D doScroll(Vector2D consumed, Vector2D overflow,
			ScrollDescriptor reference);

	// User pressed fingers down
	boolean onDown(MotionEvent e);

	// User lifted fingers
	boolean onUp(MotionEvent e);

	// User pressed fingers down but hold too long to be a tap
	void onShowPress(MotionEvent e);

	// Single tap detected
	boolean onSingleTapUp(MotionEvent e);

	// User held hand in one spot
	void onLongPress(MotionEvent e);

	// User moved hand quickly then lifted. Could be a fling or swipe.
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY);
}
