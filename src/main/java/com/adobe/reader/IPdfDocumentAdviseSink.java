package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Receives the answers of a PdfDocument. Called on the viewer's worker thread.
 */
public interface IPdfDocumentAdviseSink {

    /**
     * Answers the request with the given token. bmp is null when the page could not be drawn;
     * otherwise the sink owns it.
     */
    void onPageBitmapReady(int token, int pageIndex, Bitmap bmp, Rect region);
}
