package com.valnezo.cosmicoriginsandroid.content;

import android.view.View;

import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;

/**
 * A piece of folio content (a page, an overlay) shown by a view and loaded and unloaded through its
 * lifecycle delegate.
 */
public interface IContent
{
    /**
     * The view that shows this content.
     */
    View getView();

    /**
     * Receives the lifecycle calls (in view, near, far, focus) for this content.
     */
    IContentLifecycle getLifecycleDelegate();
}
