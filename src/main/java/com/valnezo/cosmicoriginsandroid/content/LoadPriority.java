/*
 * Orders render requests by lifecycle state, then content type, then sub priority. LOWEST is a
 * bound that no request compares greater than.
 */
package com.valnezo.cosmicoriginsandroid.content;

import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;

/**
 * The priority of a render. The one that compares less is rendered first: content in view before
 * near before far, pages before overlays, then by sub priority.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * The kind of content a render is for, most urgent first.
     */
    public enum ContentType
    {
        PAGE, OVERLAY
    }

    public static final LoadPriority LOWEST = new LoadPriority(ContentType.OVERLAY, IContentLifecycle.LifecycleState.OUTSIDE, LoadSubPriority.LOWEST);

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _state;
    private final LoadSubPriority _subPriority;

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState state, LoadSubPriority subPriority)
    {
        _contentType = contentType;
        _state = state;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority other)
    {
        // States are declared farthest first, so the higher ordinal is the more urgent.
        int result = other._state.ordinal() - _state.ordinal();
        // Example: this NEAR (ordinal 2) against other FAR (1) gives 1 - 2 = -1, so NEAR renders
        // first; subtracting the ordinals of these small enums cannot overflow.
        if (result == 0)
        {
            // PAGE minus OVERLAY is -1, so a page comes before an overlay in the same state.
            result = _contentType.ordinal() - other._contentType.ordinal();
        }
        if (result == 0)
        {
            result = _subPriority.compareTo(other._subPriority);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return _state + "/" + _contentType + "/" + _subPriority;
    }
}
