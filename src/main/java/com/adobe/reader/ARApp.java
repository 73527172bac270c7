/*
 * Keeps the renderer's process-wide ready flag and the injected path normaliser that PdfLibrary's
 * setup relies on. The context passed to init marks the renderer usable until close clears it.
 * Every method locks the class, so all threads see the same state. PageView checks isInitialized
 * on the worker thread before opening a document and passes its path through resolveFilePath
 * first.
 */
package com.adobe.reader;

import android.content.Context;

import com.valnezo.cosmicoriginsandroid.utils.FileUtils;

import javax.inject.Inject;

/**
 * Process-wide state of the PDF renderer, set up by PdfLibrary. Its dependencies are filled in by
 * the application graph's static injection, since nothing here is built by the graph.
 */
public class ARApp {

    @Inject
    static FileUtils _fileUtils;

    private static Context _appContext = null;

    /**
     * Documents may be opened from now until close.
     */
    public static synchronized void init(Context ctx) {
        _appContext = ctx;
    }

    public static synchronized void close() {
        _appContext = null;
    }

    public static synchronized boolean isInitialized() {
        return _appContext != null;
    }

    /**
     * The path under which the file system stores the given file (see
     * FileUtils.normalizeUnicodeInFilePath).
     */
    static String resolveFilePath(String filePath) {
        // _fileUtils stays null until the static injection has run, so calling this earlier throws
        // NullPointerException.
        return _fileUtils.normalizeUnicodeInFilePath(filePath);
    }
}
