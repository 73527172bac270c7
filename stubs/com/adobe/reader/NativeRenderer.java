/*
 * Stand-in for the native calls of the PDF renderer (libAdobeReader.so) that PageView,
 * ARDocViewManager and ARViewer use. The library is not rebuilt here, so nothing is parsed: a
 * readable file opens, and every page is drawn as a plain page of the requested size, cut to
 * the requested region: white, or fully transparent when a transparent background is asked for.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class NativeRenderer {

    private static long _nextHandle = 1;
    private static final Map<Long, String> _openDocuments = new HashMap<Long, String>();

    private NativeRenderer() {
    }

    /**
     * Returns a handle for the document, or 0 when the file cannot be read.
     */
    static synchronized long openDocument(String filePath) {
        if (!new File(filePath).canRead()) {
            return 0;
        }
        long handle = _nextHandle++;
        _openDocuments.put(handle, filePath);
        return handle;
    }

    /**
     * Draws the page scaled to pageWidth x pageHeight and returns the part inside region (the
     * whole page when region is null). Returns null for a closed handle or an empty region.
     */
    static synchronized Bitmap renderPage(long handle, int pageIndex, int pageWidth, int pageHeight, Rect region, boolean transparent) {
        Rect area = new Rect(0, 0, pageWidth, pageHeight);
        if (!_openDocuments.containsKey(handle) || pageIndex < 0 || (region != null && !area.intersect(region))) {
            return null;
        }
        if (area.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(transparent ? Color.TRANSPARENT : Color.WHITE);
        return bitmap;
    }

    /**
     * Drops the tiles cached for the document; this stand-in caches none.
     */
    static synchronized void trimCache(long handle) {
    }

    static synchronized void closeDocument(long handle) {
        _openDocuments.remove(handle);
    }
}
