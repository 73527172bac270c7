/*
 * Records where one piece of content is in the loading windows, whether its page is focused, and
 * whether it has something to show. Lifecycle calls here only store state; subclasses add the
 * loading. Readiness is the only part with listeners. setReadyToDisplay notifies each listener on
 * the calling thread, and CrossfadeView and ButtonOverlayView use this to derive their own
 * readiness from their child views.
 */
package com.valnezo.cosmicoriginsandroid.content.delegates;

import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.content.LoadPriority;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the lifecycle state, focus and readiness of one piece of content. Content subclasses it
 * and overrides the calls to load and unload, calling super first.
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    /**
     * Volatile because lifecycle calls and readers may run on different threads without a lock;
     * each field is read and written whole.
     */
    protected volatile LifecycleState _state = LifecycleState.OUTSIDE;
    protected volatile boolean _isFocused = false;
    protected volatile LoadSubPriority _subPriority = LoadSubPriority.LOWEST;

    private volatile boolean _isReadyToDisplay = false;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is running, and the
     * loop sees a fixed snapshot.
     */
    private final List<OnReadyToDisplayChangedListener> _readyListeners = new CopyOnWriteArrayList<OnReadyToDisplayChangedListener>();

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType)
    {
        _content = content;
        _contentType = contentType;
    }

    @Override
    public void onInView()
    {
        _state = LifecycleState.IN_VIEW;
        // Being in view always means the top sub priority, whatever came before.
        _subPriority = LoadSubPriority.HIGHEST;
    }

    @Override
    public void onNear(LoadSubPriority subPriority)
    {
        _state = LifecycleState.NEAR;
        _subPriority = subPriority;
    }

    @Override
    public void onFar(LoadSubPriority subPriority)
    {
        _state = LifecycleState.FAR;
        _subPriority = subPriority;
    }

    @Override
    public void onExitFar()
    {
        _state = LifecycleState.OUTSIDE;
        // Outside every window, the sub priority drops back to LOWEST.
        _subPriority = LoadSubPriority.LOWEST;
    }

    @Override
    public void onFocus()
    {
        // Focus is kept apart from the state, so content in any state can be focused.
        _isFocused = true;
    }

    @Override
    public void onUnfocus()
    {
        _isFocused = false;
    }

    @Override
    public LifecycleState getLifecycleState()
    {
        return _state;
    }

    @Override
    public boolean isFocused()
    {
        return _isFocused;
    }

    @Override
    public boolean isReadyToDisplay()
    {
        return _isReadyToDisplay;
    }

    /**
     * Listeners hear only real changes.
     */
    @Override
    public void setReadyToDisplay(boolean isReadyToDisplay)
    {
        if (_isReadyToDisplay != isReadyToDisplay)
        {
            _isReadyToDisplay = isReadyToDisplay;
            for (OnReadyToDisplayChangedListener listener : _readyListeners)
            {
                listener.onReadyToDisplayChanged(this, isReadyToDisplay);
            }
        }
    }

    @Override
    public void addOnReadyToDisplayChangedListener(OnReadyToDisplayChangedListener listener)
    {
        // A listener added twice is kept once, so it is told once per change.
        if (!_readyListeners.contains(listener))
        {
            _readyListeners.add(listener);
        }
    }

    @Override
    public void removeOnReadyToDisplayChangedListener(OnReadyToDisplayChangedListener listener)
    {
        // Removing a listener that is not there does nothing.
        _readyListeners.remove(listener);
    }
}
