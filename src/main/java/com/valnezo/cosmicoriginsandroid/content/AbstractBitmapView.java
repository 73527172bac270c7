/*
 * Displays a bitmap produced by an AbstractRenderer and keeps it in step with the content's
 * lifecycle state, zoom scale and visible viewport. Lifecycle callbacks and scale or viewport
 * changes set the renderer's priority and route into loadContent, which renders synchronously on
 * the caller's thread or starts one async render at a time. Results arrive through postBitmap,
 * which releases the previous bitmap and re-renders when the viewport moved meanwhile, while
 * cancelAndReset drops any render and releases held bitmaps. loadContent, postBitmap and the reset
 * methods synchronize on the view, as do the async callbacks.
 */
package com.valnezo.cosmicoriginsandroid.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.delegates.ContentLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.utils.UiUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Asynchronously renders bitmap data into a view. Renders itself synchronously when it enters the
 * immediate screen (see {@link IContentLifecycle.LifecycleState}.)
 */
public abstract class AbstractBitmapView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    /**
     * Simple thread preference enum to indicate preference of a thread on which to load the
     * bitmap.
     */
    public enum ThreadPreference
    {
        MAIN, BACKGROUND
    }

    /**
     * The minimum amount of time (in milliseconds) between consecutive calls to postBitmap.
     */
    private static final int MIN_SLEEP_BETWEEN_POSTBITMAP = 500;
    
    /**
     * Filled by the application graph in the constructor; used to post the load and reset
     * runnables to the UI thread.
     */
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Latest viewport requested by the caller, in view coordinates; postBitmap compares it with
     * the renderer's viewport to detect a stale render.
     */
    private Rect _currentViewport = new Rect();
    /**
     * The in-flight async render, or null; while it is non-null, loadContent starts no other async
     * render.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;
    /**
     * Set when a bitmap arrives before the view has a Handler; onAttachedToWindow then performs
     * the deferred invalidate.
     */
    private boolean _needsToPostDrawableOnAttach = false;

    /**
     * The displayed bitmap; this view holds one reference and releases it when the bitmap is
     * replaced or reset.
     */
    protected RefCountedBitmap _postedBitmap = null;
    /**
     * Not assigned in this class; cancelAndReset releases it alongside _postedBitmap.
     */
    protected RefCountedBitmap _canvasBitmap = null;
    protected float _scalingFactor = 1.0f;
    protected float _anchorScalingFactor = 1.0f;

    protected final AbstractRenderer _renderer;

    protected final LoadPriority.ContentType _contentType;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Set by postBitmap; loadContent returns at once while it is true, so postLoadContent and
     * cancelAndReset clear it before a new load.
     */
    protected boolean _isBitmapRendered = false;
    
    protected Rect _canvasBitmapRect = new Rect();
    
    /**
     * True when no throttled load is queued; postLoadContent(false) claims it with getAndSet and
     * _loadRunnable sets it back after running, so at most one delayed load is pending.
     */
    protected final AtomicBoolean _loadRunnableCompleted = new AtomicBoolean(true);

    /**
     * Runs on the UI thread but passes BACKGROUND, so it only starts an async render; the finally
     * restores the throttle flag even if loadContent throws.
     */
    protected final Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                loadContent(ThreadPreference.BACKGROUND);
            }
            finally
            {
                _loadRunnableCompleted.set(true);
            }
        }
    };

    /**
     * Lets the async failure callback hand the reset to the UI thread through _threadUtils.
     */
    protected final Runnable _cancelAndResetRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            cancelAndReset();
        }
    };

    /**
     * Basic constructor. Creates all of the shared properties between this class and derivatives.
     */
    public AbstractBitmapView(Context context, AbstractRenderer renderer, final LoadPriority.ContentType contentType)
    {
        // After the View is built, the application graph fills _threadUtils before any work can be
        // posted.
        super(context);
        
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Every load, scale and reset path calls _renderer, so a null renderer is rejected up
        // front.
        if (renderer == null)
        {
            throw new IllegalArgumentException("Renderer is null");
        }
        _renderer = renderer;
        _contentType = contentType;

        // Each range callback gives the renderer a priority for the new state and asks for a
        // background load, which starts only if nothing is rendered or pending; leaving the far
        // range cancels and unloads instead.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType)
        {
            @Override
            public void onNear(LoadSubPriority subPriority)
            {
                super.onNear(subPriority);
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, subPriority));
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView()
            {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, LoadSubPriority.HIGHEST));
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(LoadSubPriority subPriority)
            {
                super.onFar(subPriority);
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, subPriority));
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.OUTSIDE, LoadSubPriority.LOWEST));
                unloadInternal();
            }
        };
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter()
    {
        // Renders synchronously at top priority, blocking the caller until render() returns, so
        // the content is drawn without waiting for an async result.
        _renderer.setLoadPriority(new LoadPriority(_contentType, IContentLifecycle.LifecycleState.IN_VIEW, LoadSubPriority.HIGHEST));
        loadContent(ThreadPreference.MAIN);
    }

    @Override
    public void onImmediateScreenExit()
    {

    }

    private void postLoadContent(final boolean immediately)
    {
        // The immediate path asks the view to drop a queued _loadRunnable, cancels the in-flight
        // render and clears _future so loadContent can start a fresh async render at once.
        if (immediately)
        {
            _isBitmapRendered = false;
            removeCallbacks(_loadRunnable);
            _loadRunnableCompleted.set(false);
            if (_future != null)
            {
                _future.cancel(true);
                _future = null;
            }

            _threadUtils.runOnUiThread(_loadRunnable);
        }
        else if (_loadRunnableCompleted.getAndSet(false))
        {
            _isBitmapRendered = false;
            _threadUtils.runOnUiThread(_loadRunnable, MIN_SLEEP_BETWEEN_POSTBITMAP);
        }
    }

    private synchronized void loadContent(ThreadPreference threadPreference)
    {
        if (_isBitmapRendered)
        {
            return;
        }

        // A scalable renderer at its anchor scale is not rendered here: with anchor 1.0, scale 1.0
        // loads nothing while scale 2.0 proceeds.
        if (_renderer.isViewportScalable() && _scalingFactor == _anchorScalingFactor)
        {
            return;
        }

        if (threadPreference == ThreadPreference.MAIN)
        {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
            // Any async render is cancelled before the synchronous one; postBitmap then sets
            // _future to null.
            if (_future != null)
            {
                _future.cancel(true);
            }

            try
            {
                postBitmap(_renderer.render());
            }
            catch (InterruptedException e)
            {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
                cancelAndReset();
            }
            catch (ExecutionException e)
            {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
                cancelAndReset();
            }
        }
        else if (_future == null)
        {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.loadContent renderAsync()", SystemClock.uptimeMillis(), hashCode());
            // Only one async render runs at a time, and none starts once the content is outside
            // the far range.
            if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE)
            {
                _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>()
                {
                    @Override
                    public void onFailure(Throwable t)
                    {
                        // Skipped when the current _future was cancelled; both branches reset on
                        // the UI thread, and only the unexpected failure is logged.
                        if (!_future.isCancelled())
                        {
                            synchronized (AbstractBitmapView.this)
                            {
                                if (t.getCause() instanceof CancellationException)
                                {
                                    _threadUtils.runOnUiThread(_cancelAndResetRunnable);
                                }
                                else
                                {
                                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, t, "Unexpected exception thrown while asynchronously"
                                                    + " rendering bitmap.");
                                    _threadUtils.runOnUiThread(_cancelAndResetRunnable);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(RefCountedBitmap result)
                    {
                        // Locks the same monitor as the synchronized methods, so the result cannot
                        // interleave with a reset or another post.
                        synchronized (AbstractBitmapView.this)
                        {
                            postBitmap(result);
                        }
                    }
                });
            }
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public void setScalingFactor(float anchorScale, float scalingFactor, Rect viewport, boolean isFinalScale)
    {
        // Stored for both renderer kinds because loadContent compares it with _scalingFactor.
        _anchorScalingFactor = anchorScale;
        if (_renderer.isViewportScalable())
        {
            if (scalingFactor <= 0)
            {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            // The renderer is told only about changes, so repeated identical updates do not reach
            // it.
            if (scalingFactor != _scalingFactor)
            {
                _scalingFactor = scalingFactor;
                _renderer.setScalingFactor(anchorScale, scalingFactor);
            }
            // Rect.equals(null) is false, so a null viewport always resets _currentViewport to
            // empty and is passed to the renderer.
            if (!_currentViewport.equals(viewport))
            {
                if (viewport != null)
                {
                    _currentViewport.set(viewport);
                }
                else
                {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // At the end of a gesture the interim bitmap is dropped; a new render starts at once
            // only if the scale differs from the anchor and the viewport overlaps the view, so
            // anchor 1.0, final 2.0 and viewport (10,10,200,200) in a 500x500 view re-renders.
            if (isFinalScale)
            {
                cancelAndReset();
                if (scalingFactor != anchorScale && isRelativeRectInViewBounds(viewport))
                {
                    postLoadContent(true);
                }
            }
        }
        else
        {
            // Non-scalable renderers always render at the anchor scale; the requested factor is
            // only remembered.
            _scalingFactor = scalingFactor;
            _renderer.setScalingFactor(anchorScale, anchorScale);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isScrolling)
    {
        // Acts when the viewport changed or scrolling has stopped, so the final position is
        // handled even when unchanged.
        if (_renderer.isViewportScalable() && (!_currentViewport.equals(viewport) || !isScrolling))
        {
            if (viewport != null)
            {
                _currentViewport.set(viewport);
            }
            else
            {
                _currentViewport.setEmpty();
            }

            // While a render is in flight only _currentViewport is updated; postBitmap notices the
            // mismatch when the result arrives and renders again for the latest viewport.
            if (_future == null || _future.isDone())
            {
                _renderer.setViewport(viewport);

                if (isRelativeRectInViewBounds(viewport))
                {
                    // Scrolling takes the throttled path and a stopped viewport loads immediately,
                    // while a viewport wholly outside the view releases the bitmaps instead.
                    postLoadContent(!isScrolling);
                }
                else
                {
                    cancelAndReset();
                }
            }
        }
    }

    /**
     * Posts a bitmap to this view. If the rendered viewport no longer matches the current one, a
     * new render is scheduled instead of marking the view ready to display.
     * 
     * @param newBitmap
     *            The rendered bitmap to post.
     */
    private synchronized void postBitmap(RefCountedBitmap newBitmap)
    {
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.postBitmap", SystemClock.uptimeMillis(), hashCode());
        // Clearing _future here lets the next loadContent start a new async render.
        _isBitmapRendered = true;
        _future = null;

        // The same bitmap arriving again only re-marks readiness; a null result changes nothing
        // beyond the flags above.
        if (_postedBitmap == newBitmap)
        {
            _lifecycleDelegate.setReadyToDisplay(true);
        }
        else if (newBitmap != null)
        {
            // The previous reference is released before the new one is taken over, so the view
            // holds at most one posted bitmap.
            if (_postedBitmap != null)
            {
                _postedBitmap.release();
                _postedBitmap = null;
            }

            _postedBitmap = newBitmap;

            // Without a Handler the view is not attached, so the invalidate waits for
            // onAttachedToWindow.
            if (getHandler() != null)
            {
                UiUtils.postInvalidateWithCompatibility(this);
            }
            else
            {
                _needsToPostDrawableOnAttach = true;
            }

            boolean renderedBitmapViewportIsEmpty = (_renderer.getViewport() == null || _renderer.getViewport().isEmpty());
            boolean currentViewportIsEmpty = (_currentViewport == null || _currentViewport.isEmpty());

            // An empty viewport on either side, or matching viewports, mark the content ready;
            // otherwise the bitmap is shown but not marked ready, and a scalable renderer is
            // pointed at the current viewport and reloaded after the throttle delay.
            if (renderedBitmapViewportIsEmpty || currentViewportIsEmpty || _renderer.getViewport().equals(_currentViewport))
            {
                _lifecycleDelegate.setReadyToDisplay(true);
            }
            else if (_renderer.isViewportScalable())
            {
                _renderer.setViewport(_currentViewport);

                postLoadContent(false);
            }
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (_needsToPostDrawableOnAttach)
        {
            _needsToPostDrawableOnAttach = false;
            UiUtils.postInvalidateWithCompatibility(this);
        }
    }

    protected boolean isRelativeRectInViewBounds(Rect rect)
    {
        // True when rect overlaps the view's own bounds: in a 300x400 view, (-50,-50,10,10)
        // overlaps, but (300,0,400,100) does not, as its left edge is not less than 300; null
        // gives false.
        return (rect != null && rect.right > 0 && rect.bottom > 0 && rect.left < getWidth() && rect.top < getHeight());
    }

    /**
     * Cancels any pending calls and renders.
     */
    private synchronized void cancelAndReset()
    {
        // Clears readiness and the rendered flag so the next loadContent renders again, stops both
        // the tracked future and the renderer's own work, and releases this view's bitmap
        // references.
        _isBitmapRendered = false;
        _lifecycleDelegate.setReadyToDisplay(false);
        if (_future != null)
        {
            _future.cancel(true);
            _future = null;
        }
        _renderer.cancel();

        if (_postedBitmap != null)
        {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null)
        {
            _canvasBitmap.release();
            _canvasBitmap = null;
        }

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Cancels pending renders and unloads the renderer.
     */
    private synchronized void unloadInternal()
    {
        // Runs when the content leaves the far range: after the view is reset, the renderer itself
        // is unloaded.
        cancelAndReset();
        _renderer.unload();
    }
}
