/*
 * Prefetches folio previews in the background so that they are in the caches before they are
 * shown. start hands one task to the executor. That task copies the folio list and runs prefetch
 * for the high priority orientation, then for the other one. Each prefetch skips descriptors the
 * cache already holds, takes a future from the provider with the generator's next priority,
 * records it, attaches the done handler and submits it. The monitor on this guards _cancelled and
 * _requests, which the background task, the done handler and cancel all share.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider.RequestFuture;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.GuardedBy;

/**
 * Requests, through the {@link FolioPreviewProvider}, the previews of a list of folios that one
 * cache does not hold yet: first in the high priority orientation, then in the other one, for each
 * orientation that has a width above zero. The provider puts the loaded previews into the caches;
 * the prefetcher only drops the references it is handed. Used once: start, then cancel.
 */
public class PreviewPrefetcher
{
    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    /**
     * Asked once per submitted request, in submission order: all requests of the high priority
     * orientation draw their values first, in the order of the folio list.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
    /**
     * A width of zero or below makes prefetch skip that orientation entirely.
     */
    private final int _portraitWidth;
    private final int _landscapeWidth;
    /**
     * Read only by the task that start submits, which copies it under the list's own monitor.
     */
    private final List<Folio> _folios;
    private final Orientation _highPriorityOrientation;
    private final BackgroundExecutor _executor;

    /**
     * Once true it stays true, and each prefetch pass stops at its next check.
     */
    @GuardedBy("this")
    private boolean _cancelled = false;
    /**
     * The futures submitted and not yet done or cancelled; cancel cancels exactly these.
     */
    @GuardedBy("this")
    private final List<RequestFuture> _requests = new ArrayList<RequestFuture>();

    /**
     * Releases the prefetched bitmap as soon as its request is done.
     */
    private final Signal.Handler<RequestFuture> _requestDoneHandler = new Signal.Handler<RequestFuture>()
    {
        @Override
        public void onDispatch(RequestFuture future)
        {
            synchronized (PreviewPrefetcher.this)
            {
                // Removed first, so a cancel that runs later does not try to cancel a request that
                // has already finished.
                _requests.remove(future);
            }
            // A cancelled future holds no bitmap, and Future.get on it would throw
            // CancellationException.
            if (!future.isCancelled())
            {
                try
                {
                    RefCountedBitmap bitmap = future.get();
                    if (bitmap != null)
                    {
                        // The reference handed to the prefetcher is dropped at once, since the
                        // prefetcher never shows the image.
                        bitmap.release();
                    }
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored so that the thread dispatching the signal
                    // still sees it.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e)
                {
                    // A failed load is only logged; the other requests are not affected.
                    DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Prefetcher] [%s] Request failed.",
                            future.getDescriptor());
                }
            }
        }
    };

    /**
     * The signal factory goes unused: each request brings its own done signal.
     */
    public PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth,
            List<Folio> folios, Orientation highPriorityOrientation, SignalFactory signalFactory,
            BackgroundExecutor executor)
    {
        _cache = cache;
        _previewProvider = previewProvider;
        _priorityGenerator = priorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _folios = folios;
        _highPriorityOrientation = highPriorityOrientation;
        _executor = executor;
    }

    /**
     * Submits the requests from a background thread, since checking the disk cache may block.
     */
    public void start()
    {
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<Folio> folios;
                // The list may be a synchronized view of a list that is still read elsewhere.
                synchronized (_folios)
                {
                    folios = new ArrayList<Folio>(_folios);
                }
                // For example, PORTRAIT as the high priority orientation gives LANDSCAPE here; any
                // other value gives PORTRAIT.
                Orientation lowPriorityOrientation = _highPriorityOrientation == Orientation.PORTRAIT
                        ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                // The high priority pass submits all its requests before the low priority pass
                // begins.
                prefetch(folios, _highPriorityOrientation);
                prefetch(folios, lowPriorityOrientation);
            }
        });
    }

    private void prefetch(List<Folio> folios, Orientation orientation)
    {
        // For example, with _landscapeWidth 0 the landscape pass returns before it builds any
        // descriptor.
        int width = orientation == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
        if (width <= 0)
        {
            return;
        }
        for (Folio folio : folios)
        {
            PreviewDescriptor descriptor = new PreviewDescriptor(folio, orientation, width);
            synchronized (this)
            {
                // Checked before the cache lookup, so a cancelled prefetcher stops at the next
                // folio without touching the disk.
                if (_cancelled)
                {
                    return;
                }
            }
            if (_cache.hasPreview(descriptor))
            {
                continue;
            }
            RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _priorityGenerator.getNext());
            synchronized (this)
            {
                // Checked again together with the add. cancel may have copied _requests after the
                // first check, and a future added after that copy would never be cancelled.
                // Returning here leaves the new future unsubmitted.
                if (_cancelled)
                {
                    return;
                }
                _requests.add(future);
            }
            // The handler is attached before submit, so a request that completes during submit
            // still reaches it.
            future.getDoneSignal().add(_requestDoneHandler);
            _previewProvider.submit(future);
        }
        // Logged only when the pass ran to its end; the count covers the whole list, including
        // folios skipped because they were cached.
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Prefetcher] Requests for %d folios in %s submitted.", folios.size(),
                orientation);
    }

    /**
     * Stops submitting and cancels the requests still waiting.
     */
    public void cancel()
    {
        List<RequestFuture> requests;
        synchronized (this)
        {
            _cancelled = true;
            // The list is copied and cleared under the lock, and the cancel calls run outside it.
            requests = new ArrayList<RequestFuture>(_requests);
            _requests.clear();
        }
        for (RequestFuture request : requests)
        {
            // false: a load that is already running is not interrupted, only stopped from
            // starting.
            request.cancel(false);
        }
    }
}
