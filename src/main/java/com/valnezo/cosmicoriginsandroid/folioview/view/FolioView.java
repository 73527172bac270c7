/*
 * Passes each size change on to one listener, set with setOnSizeChangedListener, after FrameLayout
 * has handled it. Zero sizes are not reported, so the listener only sees usable dimensions, and a
 * listener set late misses sizes already reported.
 */
package com.valnezo.cosmicoriginsandroid.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The root view of the folio reading screen. It holds the folio's scroll view, centered, and tells
 * its controller its size, which is only known once it is laid out.
 */
public class FolioView extends FrameLayout {

    /**
     * Told each time the view gets a new size.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context) {
        super(context);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null && w > 0 && h > 0) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
