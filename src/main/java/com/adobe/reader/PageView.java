/*
 * Runs one document's open, render and close cycle on the viewer worker thread, while callers on
 * other threads post the requests. Only the latest request is kept in _pendingRequest: a new
 * request or a cancel replaces it. A render task whose request is no longer pending either skips
 * drawing or throws its bitmap away. The document opens with the first openDocument task. Closing
 * is posted behind the work already queued, so it never runs in the middle of a render.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.pdf.PdfPageBitmapRequest;

/**
 * Does the work of one PdfDocument on the viewer's worker thread: opens the file, draws the
 * requested pages and closes it again. Each request is answered through
 * PdfDocument.onPageBitmapReady, with a null bitmap when the page could not be drawn; a
 * cancelled request gets no answer.
 */
public class PageView {

    private final PdfDocument _document;

    /**
     * Set and cleared on the worker thread only.
     */
    private volatile ARDocViewManager _docViewManager = null;

    /**
     * The request still to be answered, or null.
     */
    private PdfPageBitmapRequest _pendingRequest = null;

    public PageView(PdfDocument document) {
        _document = document;
    }

    /**
     * Opens the document unless it is open already, then answers the request. Nothing opens once
     * ARApp has been closed.
     */
    public void openDocument(final PdfPageBitmapRequest req) {
        // Recorded before posting, so an older task still in the queue sees that it has been
        // replaced and returns without drawing.
        setPendingRequest(req);
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Opened only once; a repeated openDocument just renders.
                if (_docViewManager == null && ARApp.isInitialized()) {
                    long handle = NativeRenderer.openDocument(ARApp.resolveFilePath(_document.getFilePath()));
                    // A zero handle means the native open failed; the request is still answered
                    // below, with a null bitmap, since no manager exists.
                    if (handle != 0) {
                        _docViewManager = new ARDocViewManager(handle);
                        _document.onOpened();
                    } else {
                        DpsLog.e(DpsLogCategory.PDF, "PageView: cannot open %s", _document.getFilePath());
                    }
                }
                renderPage(req);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest req) {
        setPendingRequest(req);
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                renderPage(req);
            }
        });
    }

    /**
     * A render already running finishes, but its bitmap is dropped.
     */
    public synchronized void cancelGetPageBitmap() {
        _pendingRequest = null;
    }

    /**
     * The document closes on the worker thread, after the work already posted.
     */
    public void closeDocument() {
        // Cleared first so that renders already queued return early and do not answer after the
        // close was requested.
        cancelGetPageBitmap();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                _document.closeInternal();
            }
        });
    }

    /**
     * Called on the worker thread through PdfDocument.closeInternal.
     */
    void closeDocumentInternal() {
        if (_docViewManager != null) {
            _docViewManager.close();
            _docViewManager = null;
        }
    }

    /**
     * Null until the document is open.
     */
    public ARDocViewManager getDocViewManager() {
        return _docViewManager;
    }

    private synchronized void setPendingRequest(PdfPageBitmapRequest req) {
        _pendingRequest = req;
    }

    private void renderPage(PdfPageBitmapRequest req) {
        synchronized (this) {
            // Checked before drawing so that a replaced or cancelled request costs no native work.
            if (_pendingRequest != req) {
                return;
            }
        }

        // Null when the open failed or the document was closed; the request is then answered with
        // a null bitmap.
        ARDocViewManager docViewManager = _docViewManager;
        Bitmap bmp = null;
        if (docViewManager != null) {
            bmp = docViewManager.renderPage(req.getPageIndex(), req.getPageWidth(), req.getPageHeight(), req.getRegion(), req.isTransparent());
        }

        // The answer goes out without this lock held, since the sinks may post the next request.
        synchronized (this) {
            // Checked again because cancelGetPageBitmap or a newer request may have come from
            // another thread during the draw; the unwanted bitmap is recycled, since no sink will
            // own it.
            if (_pendingRequest != req) {
                if (bmp != null) {
                    bmp.recycle();
                }
                return;
            }
            // Cleared so the request is answered once; a second task for the same request object
            // then returns at the first check.
            _pendingRequest = null;
        }
        _document.onPageBitmapReady(req.getToken(), req.getPageIndex(), bmp, req.getRegion());
    }
}
