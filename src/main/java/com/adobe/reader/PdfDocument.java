/*
 * Wraps one PDF file path for page rendering, with PdfLibrary counting its holders through AddRef
 * and Release and callers registering sinks to hear when a page bitmap is ready. A getPageBitmap
 * call marks the document pending and makes it the library's current document. It then either
 * opens the file in its PageView, if onOpened has not yet run, or asks the PageView for the page
 * directly. onPageBitmapReady or cancelGetPageBitmap returns the state to idle, and only one
 * bitmap request may be outstanding at a time.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.valnezo.cosmicoriginsandroid.pdf.PdfPageBitmapRequest;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {

    private final String _filePath;
    private final PageView _pageView;
    private final PdfLibrary _pdfLibrary;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PENDING = 1;

    /**
     * Number of holders; PdfLibrary closes the document and drops it from its map once Release
     * brings this back to 0.
     */
    private int _refCount = 0;
    private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();

    private Integer _state = Integer.valueOf(STATE_IDLE);
    private Boolean _opened = Boolean.valueOf(false);


    public PdfDocument(PdfLibrary lib, final String filePath) {
        _pdfLibrary = lib;
        _filePath = filePath;
        _pageView = new PageView(this);
    }

    public synchronized void AddRef() {
        ++_refCount;
    }

    /**
     * Returns the new count; calling it when the count is already 0 throws instead of going
     * negative, so each Release must match an earlier AddRef.
     */
    public synchronized int Release() {
        if(_refCount > 0) {
            --_refCount;
        } else {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        return _refCount;
    }

    public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so a sink attached twice is notified once.
        if(sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
        if(sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    public boolean open() {
        return true;
    }

    public synchronized boolean isOpened() {
        return _opened.booleanValue();
    }

    public synchronized void close() {
        _state = Integer.valueOf(STATE_IDLE);
        _opened = Boolean.valueOf(false);
        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable task) {
        if(_pdfLibrary != null) {
            _pdfLibrary.postToWorkerThread(task);
        } else {
            throw new IllegalStateException("_pdfLibrary is null");
        }
    }

    synchronized void closeInternal() {
        _state = Integer.valueOf(STATE_IDLE);
        _opened = Boolean.valueOf(false);
        _pageView.closeDocumentInternal();
    }

    public String getFilePath() {
        return _filePath;
    }

    /**
     * Throws if an earlier request is still pending, until onPageBitmapReady or
     * cancelGetPageBitmap resets the state to idle.
     */
    public synchronized void getPageBitmap(PdfPageBitmapRequest req) {
        if(_state.intValue() == STATE_PENDING) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        _state = Integer.valueOf(STATE_PENDING);
        _pdfLibrary.onGetPageBitmap(this);

        // Before onOpened has run, the request goes to openDocument instead, so the first request
        // also opens the file.
        if(!_opened) {
            _pageView.openDocument(req);
        } else {
            _pageView.getPageBitmap(req);
        }
    }

    /**
     * Has no effect unless a request is pending, so a cancel after the bitmap has arrived changes
     * nothing.
     */
    public synchronized void cancelGetPageBitmap() {
        if(_state.intValue() == STATE_PENDING) {
            _state = Integer.valueOf(STATE_IDLE);
            _pageView.cancelGetPageBitmap();
        }
    }

    public synchronized void trimCache(ARDocViewManager docViewManager) {
        if(_pdfLibrary != null) {
            _pdfLibrary.trimCache(docViewManager);
        }
    }

    public synchronized void onOpened() {
        _opened = Boolean.valueOf(true);
    }

    public PageView getPageView() {
        return _pageView;
    }

    public void onPageBitmapReady(int token, int pageIndex, Bitmap bmp, Rect region) {
        List<IPdfDocumentAdviseSink> sinkList;
        // The sink list is copied under the lock and the sinks are called outside it, so a sink
        // may attach or detach during the callback without altering the list being iterated.
        synchronized(this) {
            _state = STATE_IDLE;
            sinkList = new ArrayList<>(_sinkList);
        }
        for(IPdfDocumentAdviseSink sink : sinkList) {
            sink.onPageBitmapReady(token, pageIndex, bmp, region);
        }
    }
}
