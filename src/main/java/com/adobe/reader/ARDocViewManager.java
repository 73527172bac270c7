/*
 * Wraps the native handle of one opened document and passes page drawing, cache trimming and
 * closing to NativeRenderer with that handle. PageView builds it only from a nonzero handle on the
 * worker thread and calls close on it once, then drops it.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * One open native document. Only called on the viewer's worker thread.
 */
public class ARDocViewManager {

    private final long _handle;

    ARDocViewManager(long handle) {
        _handle = handle;
    }

    /**
     * Draws the page scaled to pageWidth x pageHeight and returns the part inside region (the
     * whole page when region is null), on a transparent background or on white, or null when it
     * cannot be drawn.
     */
    Bitmap renderPage(int pageIndex, int pageWidth, int pageHeight, Rect region, boolean transparent) {
        return NativeRenderer.renderPage(_handle, pageIndex, pageWidth, pageHeight, region, transparent);
    }

    void trimCache() {
        NativeRenderer.trimCache(_handle);
    }

    void close() {
        NativeRenderer.closeDocument(_handle);
    }
}
