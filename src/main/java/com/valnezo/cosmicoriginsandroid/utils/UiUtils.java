package com.valnezo.cosmicoriginsandroid.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * User interface utilites
 */
public final class UiUtils {
    /**
     * Uses the physical horizontal dpi (xdpi), not dm.density. For example, xdpi 320 and 10dp give
     * 320/160*10 = 20 px.
     */
    public static int dpToPx(DisplayMetrics dm, float dp) {
        return Math.round(dm.xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public static int spToPx(DisplayMetrics dm, float sp) {
        // scaledDensity includes the user's font scale. For example, 2.0 and 14sp give 28 px.
        return Math.round(dm.scaledDensity * sp);
    }

    public static int pxToDp(DisplayMetrics dm, int px) {
        // The inverse of dpToPx. Both directions round, so a round trip can be off by 1.
        return Math.round(px / (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int pxToSp(DisplayMetrics dm, int px) {
        // The inverse of spToPx. It also depends on the current font scale.
        return Math.round(px / dm.scaledDensity);
    }

    /**
     * Perform a programmatic invalidation of a view after basic version checking
     * @param view View to perform invalidation on
     */
    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view) {
        // API 16 and up wait for the next animation frame. Older versions invalidate on the next
        // loop pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Change the visibility of a view in a way that is schedulable. Changing view states is illegal if not on the UI
     * Thread
     * @param view The view to set the visibility on
     * @param visibility The view visibility to be set
     */
    public static void postVisibility(final View view, final int visibility) {
        // On the main thread the change is immediate. On any other thread it is posted and applied
        // later.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // If on the view thread, change the visibility
            view.setVisibility(visibility);
        } else {
            // Since not on the UI thread, treat this as a scheduled event
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * A test to determine if scaled touches are hitting the provided child view, which might be a subview from some
     * parent. This method accounts for adjustments in X/Y that might occur in the parents.
     * @param childView The child view to test against
     * @param scaledX Hit test X
     * @param scaledY Hit test Y
     * @return true if this touch event should be captured by the subview
     */
    public static boolean childViewHitTest(View childView, float scaledX, float scaledY) {
        android.graphics.Rect hitRect = new android.graphics.Rect();
        int[] childPosition = new int[2];
        // These are screen coordinates, so scaledX and scaledY must be screen coordinates too.
        childView.getLocationOnScreen(childPosition);
        hitRect.left = childPosition[0];
        hitRect.right = hitRect.left + childView.getWidth();
        hitRect.top = childPosition[1];
        hitRect.bottom = hitRect.top + childView.getHeight();
        // For example, a 50x40 child at (100,200) hits x in [100,150) and y in [200,240). The
        // float-to-int casts truncate.
        return hitRect.contains((int) scaledX, (int) scaledY);
    }

    /**
     * Gets the a relative rect from the input rect based on how it lays out in a view. This is useful for aligning
     * masked and collapsable views based on their overlap.
     * @param view The view to use as a reference for the rect's relative position
     * @param inputRect A rect that is aligned to the window's position, NOT the view's parent.
     * @return The relative rect to the view in the parent's, or the view itself if it were moved to the far left
     * and/or top of the parent (regardless of it's margins). This is to account for how layout margins affect the
     * positioning of a rectangle rather than a view itself.
     */
    public static Rect getRelativeViewportRect(View view, Rect inputRect) {
        // Null input gives a null result.
        Rect relativeRect = null;
        if(inputRect != null) {
            // Only encapsulate the position the point based and copy the width/height
            int relativeX = inputRect.left - view.getLeft();
            int relativeY = inputRect.top - view.getTop();
            relativeRect = new Rect(relativeX, relativeY, relativeX + inputRect.width(), relativeY + inputRect.height());
        }
        return relativeRect;
    }
}
