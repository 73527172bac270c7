/*
 * Holds the listener chain of one gesture in three lists and a scale slot, rebuilt on every down
 * event by walking the view tree from the root given to setRoot. Each callback from the Android
 * gesture and scale detectors then goes through that chain in one of three ways: broadcast to all
 * (down, show press, long press, fling, up), taken by the first listener that accepts it (single
 * tap up, taps, pinch start), or shared out in two passes (scroll). While a pinch listener is
 * active, scrolls and flings are swallowed. setRoot clears the chain, so a new screen starts with
 * no listeners.
 */
package com.valnezo.cosmicoriginsandroid.folioview.gesture;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Receives every gesture of the folio view and hands it to the views it starts over. On a down
 * event the views under the finger are found from the root down (the topmost child at each
 * level); those that implement HasOnGestureListener, HasOnDoubleTapListener or
 * HasOnScaleGestureListener take part in the gesture, innermost first.
 * <p>
 * Scrolling is shared out along that chain: each listener is offered the translation left by the
 * ones inside it, limited by what the ones outside it allow (allowScroll). canScroll returns the
 * part it takes (consumed) or null, and doScroll then moves it, with the rest as overflow. So an
 * article scrolls its pages until it reaches its last one, and the rest of the swipe moves the
 * folio to the next article.
 * <p>
 * Flings and the end of the gesture (onUp) go to every listener of the chain. A tap goes to the
 * double tap listeners, innermost first, until one handles it; a tap none handles goes to the
 * unhandled listener (the HUD toggle). A pinch goes to the innermost scale listener that accepts
 * it.
 */
@Singleton
public class FolioViewGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
	/**
	 * A view that can be zoomed by a pinch. It returns null while it cannot be zoomed.
	 */
	public interface HasOnScaleGestureListener
	{
		/**
		 * Asked when a pinch begins, not when the chain is built, so the answer reflects the
		 * view's state at that moment.
		 */
		ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
	}

	/**
	 * Weak, so a finished activity's views are not kept by this singleton.
	 */
	private WeakReference<View> _root = new WeakReference<View>(null);
	/**
	 * Last resort for taps; while it is null, taps no view handled return false.
	 */
	private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

	// The chain of the current gesture, innermost first
	private final List<OnGestureListener> _gestureListeners = new ArrayList<OnGestureListener>();
	private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
	/**
	 * Views rather than listeners: their listener is fetched only when a pinch begins.
	 */
	private final List<HasOnScaleGestureListener> _scalables = new ArrayList<HasOnScaleGestureListener>();

	/**
	 * Set by onScaleBegin to the listener that accepted the pinch and cleared at onScaleEnd or
	 * with the chain; non-null means a pinch is under way.
	 */
	private ScaleGestureDetector.OnScaleGestureListener _activeScaleListener = null;

	@Inject
	public FolioViewGestureListener() {
	}

	/**
	 * @param root the view given to setContentView; gestures are hit tested from it down
	 */
	public void setRoot(View root) {
		// The chain found under the old root is dropped along with it.
		_root = new WeakReference<View>(root);
		clearChain();
	}

	/**
	 * @param listener receives the taps no view handled
	 */
	public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		_unhandledOnDoubleTapListener = listener;
	}

	private void clearChain() {
		_gestureListeners.clear();
		_doubleTapListeners.clear();
		_scalables.clear();
		_activeScaleListener = null;
	}

	/**
	 * Finds the chain of the gesture starting at the event. Screen (raw) coordinates are used, so
	 * events passed on by views in their own coordinates hit the same views.
	 */
	private void buildChain(MotionEvent e) {
		// Every down starts from an empty chain, so listeners from the previous gesture never
		// receive this one.
		clearChain();
		View root = _root.get();
		if (root != null) {
			// Raw coordinates minus the root's screen position give a point in root coordinates:
			// raw (300, 500) with the root at (0, 80) gives (300, 420).
			int[] location = new int[2];
			root.getLocationOnScreen(location);
			collect(root, e.getRawX() - location[0], e.getRawY() - location[1]);
		}
	}

	/**
	 * Adds the view's listeners in front of the ones found inside it, so the lists end innermost
	 * first.
	 */
	private void collect(View view, float x, float y) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			float[] point = new float[2];
			Matrix inverse = new Matrix();
			// Children are tried from last to first, which is the top of the drawing order, and
			// only the first one hit is followed, so siblings beneath it take no part.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() != View.VISIBLE) {
					continue;
				}
				// Converts parent coordinates to child coordinates by adding the parent's scroll
				// and subtracting the child's offset: a child at left 100, in a group scrolled by
				// 50, sees x 200 as 150.
				point[0] = x + group.getScrollX() - child.getLeft();
				point[1] = y + group.getScrollY() - child.getTop();
				// The inverse of the child's transform matrix maps the point back, so scaled,
				// rotated or translated children are hit where they are drawn; a matrix that
				// cannot be inverted is ignored.
				Matrix matrix = child.getMatrix();
				if (!matrix.isIdentity() && matrix.invert(inverse)) {
					inverse.mapPoints(point);
				}
				// Bounds are half-open: x equal to the width misses the child.
				if (point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight()) {
					collect(child, point[0], point[1]);
					break;
				}
			}
		}

		// This runs after the recursion, which is what puts inner views ahead of outer ones; a
		// view whose getter returns null is left out.
		if (view instanceof HasOnGestureListener) {
			OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
			if (listener != null) {
				_gestureListeners.add(listener);
			}
		}
		if (view instanceof HasOnDoubleTapListener) {
			GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
			if (listener != null) {
				_doubleTapListeners.add(listener);
			}
		}
		// No null check here, because the listener is only fetched when a pinch begins.
		if (view instanceof HasOnScaleGestureListener) {
			_scalables.add((HasOnScaleGestureListener) view);
		}
	}

	// ========================================================================
	// GestureDetector.OnGestureListener
	// ========================================================================

	@Override
	public boolean onDown(MotionEvent e) {
		// Every listener in the chain gets onDown, and their return values are ignored.
		buildChain(e);
		for (OnGestureListener listener : _gestureListeners) {
			listener.onDown(e);
		}
		// The down is always taken, so the rest of the gesture comes here.
		return true;
	}

	/**
	 * Called by the FolioViewGestureDetector when the last finger lifts.
	 */
	public boolean onUp(MotionEvent e) {
		boolean handled = false;
		// A copy is iterated, so the lists can change during a call without breaking the loop.
		// Every listener is called even after one returns true, and the result is true if any of
		// them did.
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
			handled |= listener.onUp(e);
		}
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		for (OnGestureListener listener : _gestureListeners) {
			listener.onShowPress(e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Innermost first; the first listener that returns true ends the loop.
		for (OnGestureListener listener : _gestureListeners) {
			if (listener.onSingleTapUp(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		for (OnGestureListener listener : _gestureListeners) {
			listener.onLongPress(e);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// No scrolling while a pinch is going on.
		if (_activeScaleListener != null) {
			return true;
		}

		int count = _gestureListeners.size();
		// Rounded to whole pixels. A GestureDetector distance is the previous position minus the
		// new one, so a finger moving left gives a positive x.
		OnGestureListener.Vector2D translation = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));

		// What each listener may take, as allowed by the listeners outside it.
		OnGestureListener.Vector2D[] allowed = new OnGestureListener.Vector2D[count];
		// First pass, outermost to innermost: each listener receives what the ones outside it
		// allowed and returns what it lets the ones inside take, with null letting nothing
		// through. With a translation of (30, 0), if the outer listener returns (10, 0), the inner
		// one may take at most 10.
		OnGestureListener.Vector2D allowedHere = new OnGestureListener.Vector2D(translation);
		for (int i = count - 1; i >= 0; i--) {
			allowed[i] = new OnGestureListener.Vector2D(allowedHere);
			// Copies are passed, so a listener that changes the vector cannot alter allowed[i].
			OnGestureListener.Vector2D passed = _gestureListeners.get(i).allowScroll(new OnGestureListener.Vector2D(allowedHere));
			allowedHere = (passed != null ? passed : new OnGestureListener.Vector2D(0, 0));
		}

		// Second pass, innermost to outermost. Remaining (30, 0), inner allowance 10, inner
		// consumes (10, 0): doScroll gets consumed (10, 0) and overflow (20, 0), and the outer
		// listener is then offered 20.
		OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(translation);
		for (int i = 0; i < count; i++) {
			if (remaining.x == 0 && remaining.y == 0) {
				break;
			}
			OnGestureListener.Vector2D offered = new OnGestureListener.Vector2D(
					limit(remaining.x, allowed[i].x), limit(remaining.y, allowed[i].y));
			// Nothing in the allowed direction, so the listener is skipped without a canScroll
			// call.
			if (offered.x == 0 && offered.y == 0) {
				continue;
			}

			OnGestureListener listener = _gestureListeners.get(i);
			OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(offered);
			// Null means the listener takes nothing, and the remaining amount passes outward
			// untouched.
			if (descriptor == null) {
				continue;
			}
			// Overflow is taken from remaining, not from offered, so what this listener was not
			// allowed to take also flows outward.
			OnGestureListener.Vector2D overflow = new OnGestureListener.Vector2D(
					remaining.x - descriptor.consumed.x, remaining.y - descriptor.consumed.y);
			listener.doScroll(new OnGestureListener.Vector2D(descriptor.consumed), new OnGestureListener.Vector2D(overflow), descriptor);
			remaining = overflow;
		}
		return true;
	}

	/**
	 * The part of value within the allowed amount, on the same side of 0.
	 */
	private static int limit(int value, int allowed) {
		// Clamps toward zero and never flips the sign: limit(30, 10) = 10, limit(30, -5) = 0,
		// limit(-30, -10) = -10, limit(-30, 5) = 0. A value of 0 takes the else branch and always
		// gives 0.
		if (value > 0) {
			return Math.max(0, Math.min(value, allowed));
		} else {
			return Math.min(0, Math.max(value, allowed));
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings during a pinch are reported as handled but not passed on.
		if (_activeScaleListener != null) {
			return true;
		}
		boolean handled = false;
		// Every listener gets the fling, even after one returns true.
		for (OnGestureListener listener : new ArrayList<OnGestureListener>(_gestureListeners)) {
			handled |= listener.onFling(e1, e2, velocityX, velocityY);
		}
		return handled;
	}

	// ========================================================================
	// GestureDetector.OnDoubleTapListener
	// ========================================================================

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Innermost first, and the first true wins; the unhandled listener sees only taps that
		// none of them took.
		for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapListeners)) {
			if (listener.onSingleTapConfirmed(e)) {
				return true;
			}
		}
		return (_unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onSingleTapConfirmed(e));
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapListeners)) {
			if (listener.onDoubleTap(e)) {
				return true;
			}
		}
		return (_unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(e));
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		for (GestureDetector.OnDoubleTapListener listener : new ArrayList<GestureDetector.OnDoubleTapListener>(_doubleTapListeners)) {
			if (listener.onDoubleTapEvent(e)) {
				return true;
			}
		}
		return (_unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(e));
	}

	// ========================================================================
	// ScaleGestureDetector.OnScaleGestureListener
	// ========================================================================

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Each pinch chooses its listener afresh: views whose getter returns null are skipped, and
		// the innermost one that accepts becomes the target. Returning false when none accepts
		// tells the detector to stop recognising the pinch.
		_activeScaleListener = null;
		for (HasOnScaleGestureListener scalable : _scalables) {
			ScaleGestureDetector.OnScaleGestureListener listener = scalable.getOnScaleGestureListener();
			if (listener != null && listener.onScaleBegin(detector)) {
				_activeScaleListener = listener;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// With no active listener, scale events are answered with false.
		return (_activeScaleListener != null && _activeScaleListener.onScale(detector));
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (_activeScaleListener != null) {
			_activeScaleListener.onScaleEnd(detector);
			// Cleared so that scrolls and flings are passed on again.
			_activeScaleListener = null;
		}
	}
}
