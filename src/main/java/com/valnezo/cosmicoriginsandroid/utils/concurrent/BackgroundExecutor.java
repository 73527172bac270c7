/*
 * Wraps a ThreadPoolExecutor with no core threads, no thread limit and a SynchronousQueue, so
 * execute hands each task straight to an idle thread or starts a new one and never queues it.
 * Threads that sit idle for 30 seconds end, and BackgroundThreadFactory makes new ones.
 */
package com.valnezo.cosmicoriginsandroid.utils.concurrent;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The application's executor for work off the UI thread. Every task gets a thread at once: idle
 * threads are reused and new ones are made as needed, since operations wait on the operations
 * they start. The threads run at background priority and do not keep the process alive.
 */
@Singleton
public class BackgroundExecutor implements Executor {

    private static final long KEEP_ALIVE_SECONDS = 30;

    private final ThreadPoolExecutor _pool;

    @Inject
    public BackgroundExecutor() {
        // With zero core threads every thread can time out, so an idle executor ends up holding
        // none.
        _pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new BackgroundThreadFactory());
    }

    @Override
    public void execute(Runnable command) {
        _pool.execute(command);
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private final AtomicInteger _count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable runnable) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set from inside the new thread, because setThreadPriority with no thread id
                    // applies to the calling thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }
            }, "BackgroundExecutor-" + _count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
