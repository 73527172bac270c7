/*
 * Shows the sharpest layer already rendered, with a short fade when a sharper one arrives.
 * Readiness changes from the layers all go to one shared listener. It recomputes the combined
 * readiness at once and posts updateLayers to the UI thread. updateLayers and the fade's end
 * action both read _topLayer, so a late end action can tell that a newer change has overtaken it.
 * Lifecycle, zoom and screen-exit calls go out to every layer, so all layers load and render
 * together; screen entry goes only to the lowest layer.
 */
package com.valnezo.cosmicoriginsandroid.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.delegates.ContentLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Stacks the views of one image, lowest first: an optional thumbnail that loads quickly, the whole
 * page, and the zoomed page. The highest view that is ready to display fades in over the ones
 * below, which are hidden once it is fully shown; when it stops being ready (for example the
 * zoomed page once the zoom ends), the next ready view below shows again at once. Lifecycle and
 * zoom calls go to every view.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    /**
     * Length of the fade-in in milliseconds, the unit setDuration takes.
     */
    private static final int FADE_DURATION = 300;

    /**
     * Filled by the inject call in the constructor; it must be set before the first readiness
     * change, and the constructor ensures this by registering the listener last.
     */
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Lowest first; a null thumbnail is left out.
     */
    private final List<AbstractBitmapView> _layers = new ArrayList<AbstractBitmapView>();
    /**
     * Composite state for the whole stack; its readiness is true while at least one layer is
     * ready.
     */
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * The layer shown on top now.
     */
    private int _topLayer = 0;

    /**
     * One instance is reused for every post; each run reads the latest state, so queued repeats do
     * no harm.
     */
    private final Runnable _updateLayersRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateLayers();
        }
    };

    private final IContentLifecycle.OnReadyToDisplayChangedListener _readyListener = new IContentLifecycle.OnReadyToDisplayChangedListener()
    {
        @Override
        public void onReadyToDisplayChanged(IContentLifecycle lifecycle, boolean isReadyToDisplay)
        {
            // Readiness changes arrive on the render threads.
            _lifecycleDelegate.setReadyToDisplay(topReadyLayer() >= 0);
            // The combined flag is set here on the calling thread, while the view changes wait for
            // the UI thread, where visibility and animations must be touched.
            _threadUtils.runOnUiThread(_updateLayersRunnable);
        }
    };

    public CrossfadeView(Context context, LoadPriority.ContentType contentType, AbstractBitmapView thumbnailView, AbstractBitmapView imageView, AbstractBitmapView scaledView)
    {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (thumbnailView != null)
        {
            _layers.add(thumbnailView);
        }
        _layers.add(imageView);
        _layers.add(scaledView);

        // Each override first updates this delegate's own state through super, then passes the
        // same call to every layer so they load and unload together.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                for (AbstractBitmapView layer : _layers)
                {
                    layer.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(LoadSubPriority subPriority)
            {
                super.onNear(subPriority);
                for (AbstractBitmapView layer : _layers)
                {
                    layer.getLifecycleDelegate().onNear(subPriority);
                }
            }

            @Override
            public void onFar(LoadSubPriority subPriority)
            {
                super.onFar(subPriority);
                for (AbstractBitmapView layer : _layers)
                {
                    layer.getLifecycleDelegate().onFar(subPriority);
                }
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                for (AbstractBitmapView layer : _layers)
                {
                    layer.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                for (AbstractBitmapView layer : _layers)
                {
                    layer.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                for (AbstractBitmapView layer : _layers)
                {
                    layer.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // Only the lowest layer shows at first, so its placeholder is drawn until something is
        // ready.
        for (int i = 0; i < _layers.size(); i++)
        {
            AbstractBitmapView layer = _layers.get(i);
            layer.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            addView(layer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Registered only after _lifecycleDelegate is assigned, so the listener never runs
            // while it is still null.
            layer.getLifecycleDelegate().addOnReadyToDisplayChangedListener(_readyListener);
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public void setScalingFactor(float anchorScale, float scalingFactor, Rect viewport, boolean isFinalScale)
    {
        // Every layer gets the zoom, hidden ones included, so each keeps its own scale in step.
        for (AbstractBitmapView layer : _layers)
        {
            layer.setScalingFactor(anchorScale, scalingFactor, viewport, isFinalScale);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isScrolling)
    {
        for (AbstractBitmapView layer : _layers)
        {
            layer.setViewportWhenScaled(viewport, isScrolling);
        }
    }

    /**
     * Only the lowest layer (the thumbnail when there is one) is drawn at once on the calling
     * thread; the others keep rendering in the background and fade in.
     */
    @Override
    public void onImmediateScreenEnter()
    {
        _layers.get(0).onImmediateScreenEnter();
    }

    @Override
    public void onImmediateScreenExit()
    {
        // Every layer is told, although only the lowest was told of the entry.
        for (AbstractBitmapView layer : _layers)
        {
            layer.onImmediateScreenExit();
        }
    }

    /**
     * -1 when no layer is ready.
     */
    private int topReadyLayer()
    {
        // Scans from the top, so the sharpest ready layer wins; with [thumbnail, page, zoomed] and
        // only the first two ready, it returns 1.
        for (int i = _layers.size() - 1; i >= 0; i--)
        {
            if (_layers.get(i).getLifecycleDelegate().isReadyToDisplay())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the UI thread.
     */
    private void updateLayers()
    {
        // With nothing ready, -1 becomes 0, so the lowest layer stays shown with its placeholder.
        final int top = Math.max(0, topReadyLayer());
        final int previousTop = _topLayer;
        _topLayer = top;

        for (int i = 0; i < _layers.size(); i++)
        {
            final View layer = _layers.get(i);
            // Trace with [page, zoomed]: when zoomed becomes ready, top goes from 0 to 1 and
            // zoomed fades in. When it stops being ready, top goes from 1 to 0, zoomed is hidden
            // here, and the last branch shows page fully again. This loop never touches layers
            // below the top, so they stay as hideLayersBelow left them.
            if (i > top)
            {
                // Stops a fade still running on a layer that is no longer on top; a cancelled
                // ViewPropertyAnimator does not run its end action.
                layer.animate().cancel();
                layer.setVisibility(View.INVISIBLE);
            }
            else if (i == top && top > previousTop)
            {
                // A sharper layer became ready: it fades in, then the layers below are hidden.
                layer.setAlpha(0f);
                layer.setVisibility(View.VISIBLE);
                layer.animate().alpha(1f).setDuration(FADE_DURATION).withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread once the fade has finished, so the lower layers
                        // stay visible under the fading layer until it is opaque.
                        hideLayersBelow(top);
                    }
                });
            }
            else if (i == top)
            {
                // The top fell or stayed the same. The layer may have been hidden by an earlier
                // hideLayersBelow or left part-faded by a cancelled fade, so it is restored at
                // full alpha with no fade.
                layer.setAlpha(1f);
                layer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideLayersBelow(int top)
    {
        // A later change may have moved the top already; then it decides what shows.
        if (top == _topLayer)
        {
            for (int i = 0; i < top; i++)
            {
                _layers.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }
}
