/*
 * Puts all native renderer work through a single-thread executor and keeps the drawing resolution
 * that callers read and change. Tasks run one at a time in the order they were posted, so a close
 * posted after a render always follows it. Once close has run, postToWorkerThread drops new tasks
 * without any error. The executor field and the DPI are guarded by the instance lock.
 */
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs every native renderer call on one worker thread, in the order posted, and holds the
 * resolution pages are drawn for.
 */
public class ARViewer {

    private ExecutorService _worker;
    private double _dpi;

    /**
     * The resolution starts at the screen's.
     */
    public ARViewer(Context ctx, PdfLibrary library) {
        // densityDpi is an int from the display metrics, widened to double; setDPI can replace it
        // later.
        _dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        // A single thread is what gives the strict posting order; as a daemon it never keeps the
        // process alive.
        _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ARViewer worker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Tasks already posted still run; later tasks are dropped.
     */
    public synchronized void close() {
        if (_worker != null) {
            _worker.shutdown();
            // Cleared so that postToWorkerThread and a second close both see the viewer as closed
            // and do nothing.
            _worker = null;
        }
    }

    /**
     * Dropped once the viewer is closed.
     */
    public synchronized void postToWorkerThread(Runnable task) {
        if (_worker != null) {
            _worker.execute(task);
        }
    }

    /**
     * Frees the renderer's cached drawing data of one document, on the worker thread.
     */
    public void trimCache(final ARDocViewManager docViewManager) {
        if (docViewManager != null) {
            postToWorkerThread(new Runnable() {
                @Override
                public void run() {
                    docViewManager.trimCache();
                }
            });
        }
    }

    public synchronized void setDPI(double dpi) {
        _dpi = dpi;
    }

    public synchronized double getDPI() {
        return _dpi;
    }
}
