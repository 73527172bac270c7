/*
 * Declares the calls a controller makes as content moves between windows and gains or loses focus,
 * the state queries that match them, and a readiness flag with change listeners. Container views
 * use those listeners to follow their children's readiness.
 */
package com.valnezo.cosmicoriginsandroid.content.delegates;

import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;

/**
 * The lifecycle of a piece of content. Its controller moves it between the loading windows around
 * the focused content (far, near, in view, or outside all of them) and tells it when the page it is
 * on gains or loses the focus.
 */
public interface IContentLifecycle
{
    /**
     * Where the content is, farthest first: code relies on this declaration order.
     */
    enum LifecycleState
    {
        /** Outside every window: the content holds nothing. */
        OUTSIDE,
        /** In the far window: loaded at low priority. */
        FAR,
        /** In the near window: loaded, ready to come on screen. */
        NEAR,
        /** On screen, or in the in-view window. */
        IN_VIEW
    }

    /**
     * Told when content becomes ready (or stops being ready) to be shown.
     */
    interface OnReadyToDisplayChangedListener
    {
        void onReadyToDisplayChanged(IContentLifecycle lifecycle, boolean isReadyToDisplay);
    }

    /**
     * Takes no sub priority; ContentLifecycleDelegate sets the highest one here.
     */
    void onInView();

    /**
     * The sub priority orders this content among the others in the near window; LoadSubPriority
     * builds it from distances.
     */
    void onNear(LoadSubPriority subPriority);

    void onFar(LoadSubPriority subPriority);

    /**
     * The content left the far window: it unloads.
     */
    void onExitFar();

    /**
     * The page the content is on became the focused one.
     */
    void onFocus();

    void onUnfocus();

    LifecycleState getLifecycleState();

    boolean isFocused();

    /**
     * True once the content has something to show, for example a rendered bitmap.
     */
    boolean isReadyToDisplay();

    void setReadyToDisplay(boolean isReadyToDisplay);

    void addOnReadyToDisplayChangedListener(OnReadyToDisplayChangedListener listener);

    void removeOnReadyToDisplayChangedListener(OnReadyToDisplayChangedListener listener);
}
