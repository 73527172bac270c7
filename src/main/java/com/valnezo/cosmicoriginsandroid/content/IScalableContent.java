package com.valnezo.cosmicoriginsandroid.content;

import android.graphics.Rect;

/**
 * Content that renders itself again when the page it is on is zoomed.
 */
public interface IScalableContent
{
    /**
     * Sets the zoom of the content.
     *
     * @param anchorScale the scale of the content when not zoomed
     * @param scalingFactor the current scale, anchorScale when not zoomed
     * @param viewport the part of the content on screen, in the content view's own coordinates
     * (null for none known)
     * @param isFinalScale false while a pinch is still going on
     */
    void setScalingFactor(float anchorScale, float scalingFactor, Rect viewport, boolean isFinalScale);

    /**
     * Sets the part of the zoomed content on screen, in the content view's own coordinates.
     *
     * @param viewport the part on screen (null for none)
     * @param isScrolling true while the page is still moving
     */
    void setViewportWhenScaled(Rect viewport, boolean isScrolling);
}
