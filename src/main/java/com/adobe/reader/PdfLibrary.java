/*
 * Holds process-wide PDF rendering state in static fields. The constructor loads the native
 * library and, on success, sets up the app context, the ARViewer and a map from file path to
 * PdfDocument. newPdfDocument and releasePdfDocument share one document per path through reference
 * counts. The document that last requested a bitmap is kept as current, holding one extra
 * reference of its own. Every instance reads and writes the same static fields, so a second
 * constructor call replaces the viewer and the map.
 */
package com.adobe.reader;

import android.content.Context;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

import java.util.concurrent.ConcurrentHashMap;

public class PdfLibrary {
    private static boolean _initialized = false;

    private static Context _appContext = null;
    private static ARViewer _arViewer = null;

    private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
    private static PdfDocument _currentPdf = null;

    public PdfLibrary(Context ctx) {
        if(ctx == null) {
            throw new NullPointerException("context was null");
        }

        // The native library is expected in the lib folder under the app's data directory; if
        // loading fails, only the flag is cleared and the document methods return early.
        final String jniLibPath = ctx.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";
        _initialized = JNIInitializer.ensureInit(jniLibPath);
        if(_initialized) { // Initialization succeeded
            _appContext = ctx;
            ARApp.init(_appContext);

            _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();

            _arViewer = new ARViewer(_appContext, this);
        } else { // Initialization failed
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    public synchronized void close() {
        if(_initialized) {
            if (_arViewer != null) {
                _arViewer.close();
                _arViewer = null;
            }

            if (_pdfDocMap != null) {
                _pdfDocMap.clear();
                _pdfDocMap = null;
            }

            ARApp.close();
            _appContext = null;
            _initialized = false;
        }
    }

    /**
     * Returns null when initialization failed; otherwise repeated calls for the same path return
     * the same instance, each adding one reference, so each call must be paired with
     * releasePdfDocument.
     */
    public synchronized PdfDocument newPdfDocument(String filePath) {
        PdfDocument doc = null;

        if(filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        if(!_initialized) {
            return doc;
        }

        doc = _pdfDocMap.get(filePath);
        if(doc == null) {
            doc = new PdfDocument(this, filePath);
            _pdfDocMap.put(filePath, doc);
        }
        doc.AddRef();

        return doc;
    }

    public synchronized void releasePdfDocument(final PdfDocument doc) {
        if(!_initialized) {
            return;
        }

        // A null document is ignored; when the last reference goes, the document is closed and its
        // path removed, so a later newPdfDocument builds a fresh one.
        if(doc != null && doc.Release() == 0) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", doc.getFilePath());
            doc.close();
            _pdfDocMap.remove(doc.getFilePath());
        }
    }

    /**
     * The previous current document loses the reference this method gave it; for example, a
     * document from newPdfDocument has count 1, rises to 2 while current, and falls back to 1 when
     * another document requests a bitmap.
     */
    public synchronized void onGetPageBitmap(PdfDocument doc) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", doc.getFilePath());
        releasePdfDocument(_currentPdf);
        _currentPdf = doc;
        _currentPdf.AddRef();
    }

    public void postToWorkerThread(Runnable task) {
        if(_arViewer != null) {
            _arViewer.postToWorkerThread(task);
        }
    }

    public synchronized void releaseResources() {
        if(_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            // Any entry left after the current document is released means some holder never
            // released it; the map is cleared without closing those documents.
            if(!_pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak is detected");
                _pdfDocMap.clear();
            }
        }
    }

    public synchronized void trimCache(ARDocViewManager docViewManager) {
        if (_arViewer != null) {
            _arViewer.trimCache(docViewManager);
        }
    }

    public void setDPI(double dpi) {
        if(_arViewer != null) {
            _arViewer.setDPI(dpi);
        }
    }

    public double getDPI() {
        return _arViewer != null ? _arViewer.getDPI() : 0.0;
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }
}
