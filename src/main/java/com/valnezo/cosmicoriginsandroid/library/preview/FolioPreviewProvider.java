/*
 * Serves folio preview bitmaps by routing each RequestFuture to a single RequestFulfiller per
 * PreviewDescriptor, kept in a concurrent map, so duplicate requests share one fulfiller. Each
 * fulfiller gets both caches, the remote provider and the two load schedulers. When a fulfiller
 * finishes, its done handler drops it from the map and, if the descriptor matches the configured
 * widths and its folio is in a cache list, writes the bitmap to that cache on the executor. The
 * setters for orientation, widths and folio lists run under the instance lock and restart the
 * memory and disk prefetchers, which are given this provider. A RequestFuture is made by
 * getPreviewFuture, passed to submit, and completes when setFinalResult is called on it.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.PrioritizedTaskScheduler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * Provides preview images for folios. For any given request, one "fulfiller" is created to
 * coordinate multiple requests with the same PreviewDescriptor.
 */
@Singleton
public class FolioPreviewProvider
{
    /**
     * Passed as the concurrency limit of the disk scheduler, as the next constant is for the
     * remote one, with preemption allowed in both.
     */
    private static final int MAX_SIMULTANEOUS_DISK_LOADS = 2;
    private static final int MAX_SIMULTANEOUS_REMOTE_LOADS = 2;

    /**
     * Replaced by the reset methods, which cancel the previous prefetcher before creating a new
     * one.
     */
    @GuardedBy("this")
    private PreviewPrefetcher _memoryCachePrefetcher;
    @GuardedBy("this")
    private PreviewPrefetcher _diskCachePrefetcher;

    /**
     * Null until set; a null or empty list keeps the matching prefetcher from starting, and a null
     * list skips caching of finished loads.
     */
    @GuardedBy("this")
    private List<Folio> _foliosToCacheInMemory = null;
    @GuardedBy("this")
    private List<Folio> _foliosToCacheOnDisk = null;

    /**
     * Zero means no width is set for that orientation; at least one width must be positive for a
     * prefetcher to start, and a finished load is cached only when its width equals the width for
     * its orientation.
     */
    @GuardedBy("this")
    private int _portraitWidth = 0;
    @GuardedBy("this")
    private int _landscapeWidth = 0;

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    /**
     * Null until setHighPriorityPrefetchingOrientation runs, and while it is null no prefetcher
     * starts.
     */
    @GuardedBy("this")
    private Orientation _highPriorityOrientation = null;

    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    SignalFactory _signalFactory;
    BackgroundExecutor _executor;
    FolioPreviewProviderDependencyFactory _dependencyFactory;

    /**
     * The caches and remote provider come from the factory once and last as long as this
     * singleton; both schedulers share the injected executor.
     */
    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory,
            BackgroundExecutor executor)
    {
        this._dependencyFactory = dependencyFactory;
        this._signalFactory = signalFactory;
        this._executor = executor;
        _memoryCache = _dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = _dependencyFactory.createRemotePreviewProvider();

        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                MAX_SIMULTANEOUS_REMOTE_LOADS, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, MAX_SIMULTANEOUS_DISK_LOADS,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    /**
     * Only builds the future with a fresh RequestCallable; nothing loads until it is passed to
     * submit.
     */
    public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority)
    {
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    /**
     * submit attaches this to each fulfiller it puts in the map, and it runs when that fulfiller
     * reports its result.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler =
            new Signal.Handler<RequestFulfiller.Result>()
            {
                @Override
                public void onDispatch(RequestFulfiller.Result result)
                {
                    RequestFulfiller fulfiller = result.fulfiller;
                    PreviewDescriptor descriptor = fulfiller.getDescriptor();

                    // One handler instance is shared by all fulfillers, so it detaches only from
                    // this fulfiller's signal.
                    fulfiller.getDoneSignal().remove(this);

                    // The two-argument remove deletes the entry only if it still maps to this
                    // fulfiller, so a newer fulfiller that submit put in its place stays.
                    _descriptorToFulfillerMap.remove(descriptor, fulfiller);

                    RefCountedBitmap previewBitmap = result.previewBitmap;
                    if (previewBitmap != null)
                    {
                        // Retained so the bitmap stays alive during the checks; each background
                        // cache task takes its own retain, so the release below does not free a
                        // bitmap that is still being written.
                        previewBitmap.retain();
                        synchronized (FolioPreviewProvider.this)
                        {
                            // Checked under the instance lock so widths and folio lists cannot
                            // change mid-check; a result for a width that is no longer configured
                            // is not cached.
                            if (descriptorMatchesCurrentConfiguration(descriptor))
                            {
                                if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio))
                                {
                                    cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                                }
                                if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio))
                                {
                                    cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                                }
                            }
                        }
                        previewBitmap.release();
                    }

                }
            };
    /**
     * Runs when a RequestFuture completes or is cancelled; only a cancellation detaches the future
     * from the fulfiller the map currently holds for its descriptor.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>()
    {
        @Override
        public void onDispatch(RequestFuture requestFuture)
        {
            if (requestFuture.isCancelled())
            {
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(requestFuture.getDescriptor());
                // Null when the fulfiller has already finished and left the map, leaving nothing
                // to detach.
                if (fulfiller != null)
                {
                    fulfiller.removeRequestFuture(requestFuture);
                }
            }
        }
    };
    /**
     * Holds at most one fulfiller per descriptor at a time; entries are added with putIfAbsent and
     * removed only with the two-argument remove, so submit and the done handler, which run without
     * the lock, cannot drop each other's fulfiller.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap =
            new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

    /**
     * Loops without locking until some fulfiller accepts the future. Example: two threads submit
     * the same descriptor and both miss the map and build fulfillers; one putIfAbsent wins, and
     * the loser discards its own and joins the winner. A fulfiller that has already finished
     * refuses the future, is removed, and a new one is made on the next pass.
     */
    public void submit(RequestFuture requestFuture)
    {
        // Registered before the future reaches any fulfiller, so a cancellation at any later point
        // detaches it.
        requestFuture.getDoneSignal().add(_requestFutureCleanupHandler);
        PreviewDescriptor descriptor = requestFuture.getDescriptor();
        boolean submitted = false;
        RequestFulfiller currentFulfiller = null;
        while (!submitted)
        {
            while (currentFulfiller == null)
            {
                currentFulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (currentFulfiller == null)
                {
                    currentFulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache, _remoteProvider,
                            _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            android.os.Process.myTid(), descriptor, System.identityHashCode(currentFulfiller));
                    // only add the done signal handler if we created the fulfiller. otherwise someone else already
                    // added it.
                    currentFulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    // Atomic; a non-null return is the fulfiller another thread stored first.
                    RequestFulfiller possibleFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, currentFulfiller);
                    if (possibleFulfiller != null)
                    {
                        DpsLog.d(
                                DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                                android.os.Process.myTid(), descriptor, System.identityHashCode(possibleFulfiller));
                        // someone else added the fulfiller first. throw away ours and start over.
                        currentFulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        // Loop again; the next get returns the winning fulfiller.
                        currentFulfiller = null;
                    }
                }
                else
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.", android.os.Process.myTid(),
                            descriptor, System.identityHashCode(currentFulfiller));
                }
            }

            // False means the fulfiller has already finished and takes no more futures.
            submitted = currentFulfiller.addRequestFuture(requestFuture);

            if (!submitted)
            {
                DpsLog.d(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        android.os.Process.myTid(), descriptor, System.identityHashCode(currentFulfiller));
                // Its done handler may not have run yet: the finished fulfiller leaves the map here,
                // so the next pass creates a new one. The handler stays, to cache the result.
                _descriptorToFulfillerMap.remove(descriptor, currentFulfiller);
                currentFulfiller = null;
            }
            else
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].", android.os.Process.myTid(),
                        descriptor, System.identityHashCode(currentFulfiller));
            }
        }
    }

    /**
     * Restarts both prefetchers on every call, even when the orientation is unchanged.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation)
    {
        _highPriorityOrientation = orientation;

        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int width)
    {
        // Resets only on a change, except that a stored width of 0 always resets: stored 0 and
        // width 0 still resets, but stored 768 and width 768 does not.
        if (_portraitWidth == 0 || _portraitWidth != width)
        {
            _portraitWidth = width;

            resetBothPrefetchers();
        }
    }

    public synchronized void setLandscapeWidthToCache(int width)
    {
        // Same rule as for the portrait width.
        if (_landscapeWidth == 0 || _landscapeWidth != width)
        {
            _landscapeWidth = width;

            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> folios)
    {
        // The wrapper is a view over the caller's list, not a copy, so later changes to that list
        // are seen by the done handler and the prefetcher.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);

        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios)
    {
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);

        resetDiskPrefetcher();
    }

    /**
     * Always cancels the running prefetcher first; a new one starts only when the orientation is
     * set, the memory folio list is non-empty and at least one width is positive.
     */
    private synchronized void resetMemoryPrefetcher()
    {
        if (_memoryCachePrefetcher != null)
        {
            _memoryCachePrefetcher.cancel();
        }

        if (_highPriorityOrientation != null && _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty()
                && (_portraitWidth > 0 || _landscapeWidth > 0))
        {
            _memoryCachePrefetcher =
                    _dependencyFactory
                            .createPreviewPrefetcher(_memoryCache, this, new PreviewLoadPriority.PreviewLoadPriorityGenerator(
                                    PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE), _portraitWidth, _landscapeWidth,
                                    _foliosToCacheInMemory, _highPriorityOrientation);
            _memoryCachePrefetcher.start();
        }
    }

    /**
     * Same rules as the memory prefetcher, applied to the disk cache with the disk pre-cache load
     * reason.
     */
    private synchronized void resetDiskPrefetcher()
    {
        if (_diskCachePrefetcher != null)
        {
            _diskCachePrefetcher.cancel();
        }

        if (_highPriorityOrientation != null && _foliosToCacheOnDisk!= null && !_foliosToCacheOnDisk.isEmpty()
                && (_portraitWidth > 0 || _landscapeWidth > 0))
        {
            _diskCachePrefetcher =
                    _dependencyFactory
                            .createPreviewPrefetcher(_diskCache, this, new PreviewLoadPriority.PreviewLoadPriorityGenerator(
                                    PreviewLoadPriority.LoadReason.DISK_PRE_CACHE), _portraitWidth, _landscapeWidth, _foliosToCacheOnDisk,
                                    _highPriorityOrientation);
            _diskCachePrefetcher.start();
        }
    }

    /**
     * Memory first, then disk; both take the same lock the caller already holds.
     */
    private synchronized void resetBothPrefetchers()
    {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor)
    {

        // Example: with portrait width 768 and landscape width 1024, a portrait descriptor 768
        // wide matches and a landscape one 768 wide does not. Height is not compared.
        return ((descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth) || (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth));
    }

    /**
     * Takes its own retain for the task; FutureTask.done runs whether cachePreview returns, throws
     * or is cancelled, so that retain is always released.
     */
    private synchronized void cacheInBackgroundThread(RefCountedBitmap bitmap, final PreviewDescriptor descriptor,
            final PreviewCache cache)
    {
        bitmap.retain();

        final RefCountedBitmap finalBitmap = bitmap;
        _executor.execute(new FutureTask<Void>(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                cache.cachePreview(finalBitmap, descriptor);

                return null;
            }
        }) {
            @Override
            protected void done()
            {
                // release the bitmap
                finalBitmap.release();
            }
        });
    }

    /**
     * Its call returns the bitmap stored by setFinalResult; the field is volatile so a value set
     * on one thread is seen by the thread that runs the future.
     */
    static class RequestCallable implements Callable<RefCountedBitmap>
    {
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception
        {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap)
        {
            this._refCountedBitmap = refCountedBitmap;
        }
    }

    /**
     * A FutureTask completed by hand rather than by running work: setFinalResult supplies the
     * value, and done fires the done signal for listeners such as the cleanup handler.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap>
    {
        private volatile RequestCallable _callable;
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;

        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority,
                SignalFactory signalFactory)
        {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            this._priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * run executes the callable on the caller's thread and completes the future with the
         * stored bitmap; FutureTask runs only once, so a future that is already cancelled stays
         * cancelled. The callable is dropped afterwards.
         */
        public void setFinalResult(RefCountedBitmap refCountedBitmap)
        {
            _callable.setFinalResult(refCountedBitmap);
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority()
        {
            return _priority;
        }

        public PreviewDescriptor getDescriptor()
        {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal()
        {
            return _doneSignal;
        }

        /**
         * FutureTask calls this on normal completion, on failure and on cancellation, so the done
         * signal fires in all three cases.
         */
        @Override
        protected void done()
        {
            super.done();
            _doneSignal.dispatch(this);
        }
    }
}
