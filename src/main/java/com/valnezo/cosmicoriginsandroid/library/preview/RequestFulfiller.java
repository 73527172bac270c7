/*
 * Merges every request for one preview descriptor into a single load. The first addRequestFuture
 * checks the memory cache on the caller's thread, and on a miss schedules a disk LoadTask. A disk
 * miss schedules a remote LoadTask, and finish hands the result to every attached request. All
 * fields are guarded by this fulfiller's monitor, while scheduling, loading and dispatching run
 * outside it. _task names the one valid load, so a task that was replaced or cancelled does
 * nothing when it runs.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider.RequestFuture;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;

/**
 * Loads one preview for every request with the same descriptor: from the memory cache at once,
 * else from the disk cache, else from the server, each load run by its scheduler at the most urgent
 * priority among the waiting requests. A fulfiller is used once: when it has a result, or when the
 * last request is cancelled, it finishes and dispatches its done signal, and takes no more requests.
 */
public class RequestFulfiller
{
    /**
     * The outcome of a fulfiller. The bitmap is null when there was no preview or every request was
     * cancelled; it stays valid only while the done signal is dispatched, so a handler that keeps it
     * must retain it.
     */
    public static class Result
    {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap)
        {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    /**
     * Dispatched once only, by finish or by removeRequestFuture; _finished decides which of the
     * two does it.
     */
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /**
     * The requests still waiting for the result; finish empties it.
     */
    @GuardedBy("this")
    private final List<RequestFuture> _requestFutures = new ArrayList<RequestFuture>();
    /**
     * Set by the first addRequestFuture, so that only that call starts the load.
     */
    @GuardedBy("this")
    private boolean _started = false;
    @GuardedBy("this")
    private boolean _finished = false;
    /**
     * The load now scheduled or running; a task that is no longer this one does nothing when run.
     */
    @GuardedBy("this")
    private LoadTask _task = null;
    /**
     * The scheduler's handle on _task, used to cancel it. It is null until schedule stores it, and
     * again once the task is replaced or finished.
     */
    @GuardedBy("this")
    private Future<Void> _taskFuture = null;

    RequestFulfiller(PreviewDescriptor descriptor, PreviewCache memoryCache, PreviewCache diskCache,
            PreviewProvider remoteProvider, PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler, SignalFactory signalFactory)
    {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    public PreviewDescriptor getDescriptor()
    {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal()
    {
        return _doneSignal;
    }

    /**
     * Attaches a request; the first one starts the load. A more urgent request moves a load that
     * has not started yet up its queue.
     *
     * @return false if this fulfiller has already finished, and the request must go to a new one
     */
    public boolean addRequestFuture(RequestFuture requestFuture)
    {
        boolean start;
        LoadTask moved = null;
        synchronized (this)
        {
            // A finished fulfiller has already given out its result, so the caller must create a
            // new one.
            if (_finished)
            {
                return false;
            }
            _requestFutures.add(requestFuture);
            start = !_started;
            _started = true;
            // Only a queued task can be moved, and compareTo below zero means more urgent.
            // Example: a queued disk load at P5 and a new request at P2 give a new disk LoadTask
            // at P2. The old task is cancelled without interrupt, and if it still runs it sees
            // _task != this and returns.
            if (!start && _task != null && !_task.running
                    && requestFuture.getPriority().compareTo(_task.priority) < 0)
            {
                moved = new LoadTask(_task.remote, requestFuture.getPriority());
                if (_taskFuture != null)
                {
                    _taskFuture.cancel(false);
                }
                _task = moved;
                _taskFuture = null;
            }
        }

        if (start)
        {
            RefCountedBitmap bitmap = null;
            try
            {
                bitmap = _memoryCache.getPreview(_descriptor);
            }
            catch (InterruptedException e)
            {
                // An interrupt during the lookup counts as a miss; the flag is restored and the
                // disk load is scheduled.
                Thread.currentThread().interrupt();
            }
            if (bitmap != null)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] Found in memory.", _descriptor);
                finish(bitmap);
            }
            else
            {
                scheduleNext(false);
            }
        }
        else if (moved != null)
        {
            // Scheduled after the lock is released, as schedule requires.
            schedule(moved);
        }

        // A request cancelled before it got here never reaches the provider's cleanup.
        if (requestFuture.isCancelled())
        {
            // If this was the only request, removing it finishes the fulfiller; the method still
            // returns true because the request was attached.
            removeRequestFuture(requestFuture);
        }
        return true;
    }

    /**
     * Detaches a cancelled request. When no request is left, the load stops and this fulfiller
     * finishes without a bitmap.
     */
    public void removeRequestFuture(RequestFuture requestFuture)
    {
        Future<Void> taskFuture;
        synchronized (this)
        {
            // Only the removal of the last attached request, before any finish, goes past this
            // check.
            if (!_requestFutures.remove(requestFuture) || !_requestFutures.isEmpty() || _finished)
            {
                return;
            }
            _finished = true;
            taskFuture = _taskFuture;
            _task = null;
            _taskFuture = null;
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] All requests cancelled.", _descriptor);
        if (taskFuture != null)
        {
            // true: a running load is interrupted, and that task then sees _finished and releases
            // anything it loaded.
            taskFuture.cancel(true);
        }
        _doneSignal.dispatch(new Result(this, null));
    }

    /**
     * Schedules the disk load, or the remote one, at the most urgent waiting priority.
     */
    private void scheduleNext(boolean remote)
    {
        LoadTask task;
        synchronized (this)
        {
            if (_finished)
            {
                return;
            }
            PreviewLoadPriority priority = null;
            for (RequestFuture future : _requestFutures)
            {
                // The smallest value by compareTo wins. Example: waiting requests at P3, P1 and P7
                // give a task at P1.
                if (priority == null || future.getPriority().compareTo(priority) < 0)
                {
                    priority = future.getPriority();
                }
            }
            task = new LoadTask(remote, priority);
            _task = task;
            _taskFuture = null;
        }
        schedule(task);
    }

    /**
     * Called without the lock held, since a scheduler may run the task at once.
     */
    private void schedule(LoadTask task)
    {
        // A scheduler may run the task inline, so the task can already be done before its future
        // comes back.
        Future<Void> future = (task.remote ? _remoteLoadScheduler : _diskLoadScheduler).schedule(task, task.priority);
        synchronized (this)
        {
            // The future is kept only for a task that is still current and has not completed;
            // otherwise it is cancelled below.
            if (_task == task && !task.done)
            {
                _taskFuture = future;
                return;
            }
        }
        // Replaced or finished meanwhile.
        future.cancel(false);
    }

    /**
     * Hands each waiting request its own reference to the bitmap, then dispatches the done signal
     * and drops this fulfiller's reference.
     */
    private void finish(RefCountedBitmap bitmap)
    {
        List<RequestFuture> futures;
        synchronized (this)
        {
            // For example, a load that completes after every request was cancelled; nobody will
            // take its bitmap, so the reference passed in is released.
            if (_finished)
            {
                if (bitmap != null)
                {
                    bitmap.release();
                }
                return;
            }
            _finished = true;
            futures = new ArrayList<RequestFuture>(_requestFutures);
            _requestFutures.clear();
            _task = null;
            _taskFuture = null;
        }
        for (RequestFuture future : futures)
        {
            if (bitmap != null)
            {
                // One retain for each request: the reference given through setFinalResult belongs
                // to that requester.
                bitmap.retain();
            }
            future.setFinalResult(bitmap);
            // A request cancelled at the same moment never hands the bitmap on.
            if (bitmap != null && future.isCancelled())
            {
                bitmap.release();
            }
        }
        // Dispatched while the fulfiller's own reference is still held; it is released only after
        // the dispatch.
        _doneSignal.dispatch(new Result(this, bitmap));
        if (bitmap != null)
        {
            bitmap.release();
        }
    }

    /**
     * One load from the disk cache or the server.
     */
    private class LoadTask implements Callable<Void>
    {
        /**
         * Chooses both the scheduler and the source: the server when true, the disk cache when
         * false.
         */
        final boolean remote;
        final PreviewLoadPriority priority;
        /**
         * True only while the load runs, which keeps addRequestFuture from replacing the task.
         */
        @GuardedBy("RequestFulfiller.this")
        boolean running = false;
        /**
         * Set when the task's result is accepted, so that schedule does not store a future for a
         * task that has already completed.
         */
        @GuardedBy("RequestFulfiller.this")
        boolean done = false;

        LoadTask(boolean remote, PreviewLoadPriority priority)
        {
            this.remote = remote;
            this.priority = priority;
        }

        @Override
        public Void call()
        {
            synchronized (RequestFulfiller.this)
            {
                // A task that is no longer current or has already run returns without loading.
                if (_task != this || done)
                {
                    return null;
                }
                running = true;
            }

            RefCountedBitmap bitmap = null;
            boolean interrupted = false;
            try
            {
                bitmap = remote ? _remoteProvider.getPreview(_descriptor) : _diskCache.getPreview(_descriptor);
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
            catch (RuntimeException e)
            {
                // E.g. an image too large to decode. Counted as no preview: a load that ends without
                // finishing would leave every request for this preview waiting for good.
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Fulfiller] [%s] Load failed.", _descriptor);
            }
            // Thread.interrupted clears the flag, so the pool thread is not left interrupted, and
            // it catches an interrupt that came without an exception.
            interrupted = Thread.interrupted() || interrupted;

            synchronized (RequestFulfiller.this)
            {
                running = false;
                // For example, removeRequestFuture finished the fulfiller and interrupted this
                // load.
                if (_task != this || _finished)
                {
                    // Cancelled meanwhile.
                    if (bitmap != null)
                    {
                        bitmap.release();
                    }
                    return null;
                }
                done = true;
            }

            if (bitmap == null && interrupted)
            {
                // Stopped while requests still wait, e.g. to make room for a more urgent load: queue it again.
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] Load interrupted, rescheduling.", _descriptor);
                // The same source is queued again, at the priority of the requests now waiting.
                scheduleNext(remote);
            }
            else if (bitmap == null && !remote)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] Not on disk, asking the server.", _descriptor);
                // A disk load that threw also comes here, since its bitmap is null.
                scheduleNext(true);
            }
            else
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Fulfiller] [%s] Loaded from %s: %s.", _descriptor,
                        remote ? "server" : "disk", bitmap != null);
                // Reached with a bitmap from either source, or with null from the server, which
                // finishes every request without a preview.
                finish(bitmap);
            }
            return null;
        }
    }
}
