/*
 * Stand-in for com.adobe.reader.JNIInitializer, which loads the native PDF renderer
 * (libAdobeReader.so). That library is not rebuilt here, so nothing is loaded: the first call
 * remembers the path and every call reports success. See NativeRenderer for the native calls.
 */
package com.adobe.reader;

public final class JNIInitializer {

    private static String _libraryPath = null;

    private JNIInitializer() {
    }

    /**
     * Loads the renderer once per process; later calls return the first result.
     */
    public static synchronized boolean ensureInit(String libraryPath) {
        if (_libraryPath == null) {
            _libraryPath = libraryPath;
        }
        return true;
    }
}
