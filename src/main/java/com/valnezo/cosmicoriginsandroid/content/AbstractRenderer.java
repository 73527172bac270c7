/*
 * All renderers share one static pool of two daemon render threads. The pool is fed by a priority
 * queue, so waiting work is taken by load priority and then by queuing order. Each renderer keeps
 * its render settings behind its own lock and tracks its unfinished futures in _pendingRenders.
 * renderAsync adds a task, a completion listener removes it, and cancel or unload interrupts
 * whatever is left. cancelQueuedRenders acts on all renderers at once by draining the shared
 * queue. Subclasses read the settings through the synchronized getters while renderBitmap runs.
 */
package com.valnezo.cosmicoriginsandroid.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.ScalingBehavior;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Renders one asset into bitmaps, synchronously or on the shared render threads. Asynchronous
 * renders run in the order of their load priority, taken when they are queued.
 * <p>
 * A subclass implements {@link #renderBitmap()}, which may run on any thread and hands the caller
 * the only reference to the bitmap it returns. It reads the wanted scale and viewport from the
 * getters here, and overrides {@link #unload()} to drop what it holds (calling super).
 */
public abstract class AbstractRenderer
{
    /**
     * This is also the maximum; with an unbounded queue the pool never grows past its core size.
     */
    private static final int RENDER_THREAD_COUNT = 2;

    /**
     * Orders queued renders; ties keep the order they were queued in.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final ThreadPoolExecutor RENDER_EXECUTOR;

    static
    {
        // A task goes into the queue only when both threads are busy; otherwise ThreadPoolExecutor
        // hands it straight to a new thread, so priority decides only among renders that are
        // waiting.
        RENDER_EXECUTOR = new ThreadPoolExecutor(RENDER_THREAD_COUNT, RENDER_THREAD_COUNT, 1, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "Renderer");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Idle threads end after the one-second keep-alive and are made again when needed; as
        // daemons they never keep the process alive.
        RENDER_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Read when a render is queued, so a later change does not reorder renders that are already
     * waiting.
     */
    private LoadPriority _loadPriority = LoadPriority.LOWEST;
    private Rect _viewport = null;
    /**
     * Both scale values default to 1 and are always set together by setScalingFactor.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private ScalingBehavior _scalingBehavior = ScalingBehavior.ISOMORPHIC;
    /**
     * Null until set; AssetView sets it from the asset's size in its constructor.
     */
    private Dimension _contentDeclaredSize = null;

    /**
     * Renders queued or running for this renderer, so cancel can stop them.
     */
    private final Set<ListenableFuture<RefCountedBitmap>> _pendingRenders = new HashSet<ListenableFuture<RefCountedBitmap>>();

    /**
     * True when the renderer draws only the viewport, at the current scale (a zoomed PDF page).
     * Such a renderer is only used while the content is zoomed.
     */
    public abstract boolean isViewportScalable();

    /**
     * Renders the asset at the current scale (and viewport, for a viewport scalable renderer).
     *
     * @return the bitmap, whose one reference goes to the caller, or null when there is nothing to
     * show
     * @throws InterruptedException when the render was cancelled
     * @throws Exception when the asset could not be rendered
     */
    protected abstract RefCountedBitmap renderBitmap() throws Exception;

    /**
     * Renders on the calling thread.
     */
    public RefCountedBitmap render() throws InterruptedException, ExecutionException
    {
        try
        {
            return renderBitmap();
        }
        catch (InterruptedException e)
        {
            // Passed on unwrapped, since this is how a cancelled render reports itself.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure is wrapped in ExecutionException, as Future.get reports it, so
            // synchronous and asynchronous callers handle errors the same way.
            throw new ExecutionException(e);
        }
    }

    /**
     * Queues a render on the render threads. The callback runs on the render thread.
     */
    public ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback)
    {
        // The task runs renderBitmap on a render thread; cancel(true) interrupts that thread.
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>()
        {
            @Override
            public RefCountedBitmap call() throws Exception
            {
                return renderBitmap();
            }
        });

        synchronized (_pendingRenders)
        {
            // Registered before the task can run, so cancel finds it even while it is still
            // queued.
            _pendingRenders.add(task);
        }
        // Runs on the thread that completes or cancels the task and removes it from the set, so
        // the set holds only unfinished renders.
        task.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (_pendingRenders)
                {
                    _pendingRenders.remove(task);
                }
            }
        }, MoreExecutors.directExecutor());
        // A cancelled task reaches the callback's onFailure with a CancellationException; a null
        // bitmap from renderBitmap reaches onSuccess.
        Futures.addCallback(task, callback, MoreExecutors.directExecutor());

        // The priority is taken at this point; the priority queue orders the wrapper, not the
        // task.
        RENDER_EXECUTOR.execute(new PrioritizedRender(task, getLoadPriority()));
        return task;
    }

    /**
     * Cancels the renders queued or running for this renderer.
     */
    public void cancel()
    {
        List<ListenableFuture<RefCountedBitmap>> renders;
        synchronized (_pendingRenders)
        {
            // A snapshot is needed because each cancel runs the removal listener on this thread
            // with the lock held again, which would change the set during iteration and throw
            // ConcurrentModificationException.
            renders = new ArrayList<ListenableFuture<RefCountedBitmap>>(_pendingRenders);
        }
        for (ListenableFuture<RefCountedBitmap> render : renders)
        {
            // true interrupts a running render, and renderBitmap may then throw
            // InterruptedException.
            render.cancel(true);
        }
    }

    /**
     * Drops everything held for rendering. The base cancels the pending renders.
     */
    public void unload()
    {
        cancel();
    }

    public synchronized void setLoadPriority(LoadPriority loadPriority)
    {
        _loadPriority = loadPriority;
    }

    public synchronized LoadPriority getLoadPriority()
    {
        return _loadPriority;
    }

    /**
     * @param viewport the part of the content to render, in the content view's coordinates; null
     * for all of it
     */
    public synchronized void setViewport(Rect viewport)
    {
        // Copied, so later changes to the caller's Rect do not affect a render.
        _viewport = (viewport != null ? new Rect(viewport) : null);
    }

    public synchronized Rect getViewport()
    {
        return _viewport;
    }

    public synchronized void setScalingFactor(float anchorScalingFactor, float scalingFactor)
    {
        _anchorScalingFactor = anchorScalingFactor;
        _scalingFactor = scalingFactor;
    }

    public synchronized float getAnchorScalingFactor()
    {
        return _anchorScalingFactor;
    }

    public synchronized float getScalingFactor()
    {
        return _scalingFactor;
    }

    public synchronized void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
        _scalingBehavior = scalingBehavior;
    }

    public synchronized ScalingBehavior getScalingBehavior()
    {
        return _scalingBehavior;
    }

    /**
     * @param contentDeclaredSize the size the manifest gives the content (page or overlay bounds)
     */
    public synchronized void setContentDeclaredSize(Dimension contentDeclaredSize)
    {
        _contentDeclaredSize = contentDeclaredSize;
    }

    public synchronized Dimension getContentDeclaredSize()
    {
        return _contentDeclaredSize;
    }

    /**
     * Cancels every queued render of every renderer; running ones finish.
     */
    static void cancelQueuedRenders()
    {
        List<Runnable> queued = new ArrayList<Runnable>();
        // Draining empties the shared queue in one step, so no render thread can take these tasks
        // afterwards. Every element is a PrioritizedRender, since renderAsync is the only place
        // that queues work.
        RENDER_EXECUTOR.getQueue().drainTo(queued);
        // The drained tasks never run; cancel(false) still fires their listeners, which remove
        // each task from its renderer's set and report the cancellation to its callback.
        for (Runnable runnable : queued)
        {
            ((PrioritizedRender) runnable)._task.cancel(false);
        }
    }

    /**
     * A queued render with the priority it was queued at.
     */
    private static class PrioritizedRender implements Runnable, Comparable<PrioritizedRender>
    {
        private final ListenableFutureTask<RefCountedBitmap> _task;
        private final LoadPriority _priority;
        /**
         * Taken at construction, which is when renderAsync queues the render.
         */
        private final long _sequence = SEQUENCE.getAndIncrement();

        PrioritizedRender(ListenableFutureTask<RefCountedBitmap> task, LoadPriority priority)
        {
            _task = task;
            _priority = priority;
        }

        @Override
        public void run()
        {
            _task.run();
        }

        @Override
        public int compareTo(PrioritizedRender other)
        {
            // The queue takes the render whose priority compares lower first.
            int result = _priority.compareTo(other._priority);
            if (result == 0)
            {
                // Compared explicitly, not by subtraction, which could overflow; for example, two
                // renders at equal priority with sequence 5 and 6 run in that order.
                result = _sequence < other._sequence ? -1 : (_sequence == other._sequence ? 0 : 1);
            }
            return result;
        }
    }
}
