package com.valnezo.cosmicoriginsandroid.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator used for traversing a list outward from an initial index range in the direction specified by the traversal
 * type.
 */
public class DpsIterator<T> implements Iterator<T>
{
    /**
     * Example with no wrap, a list of 5 and initial index 2: OUTWARD_LOW_INDEX_FIRST yields
     * 2,1,3,0,4. Once one side runs out, the walk keeps stepping on the other side.
     */
    public enum TraversalType
    {
        OUTWARD_HIGH_INDEX_FIRST,
        OUTWARD_LOW_INDEX_FIRST
    }

    private final List<T> _list;
    private final int _firstInitialIndex;
    private final int _lastInitialIndex;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    private int _currentIndex = 0;
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;

    // the number of outward steps taken outside the initial index range; used to alternate the direction and to
    // terminate the traversal
    private int _numIterations = 0;

    /**
     * Constructs an iterator starting between the firstInitialIndex and lastInitialIndex within the specified list.
     */
    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType,
                        boolean wrapsAround)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }

        // An empty list skips the index checks. hasNext() is false at once whatever indices were
        // given.
        if (!list.isEmpty())
        {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            }

            if (lastInitialIndex < 0 || lastInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            }

            if (lastInitialIndex < firstInitialIndex)
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        _currentIndex = _firstInitialIndex;

        _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;

        _traversalType = traversalType;

        _wrapsAround = wrapsAround;
    }

    /**
     * Constructs an iterator starting at the initialIndex in the specifiedList.
     */
    public DpsIterator(List<T> list, int initialIndex, DpsIterator.TraversalType traversalType, boolean wrapsAround)
    {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    /**
     * Constructs an iterator starting between the firstInitialIndex and lastInitialIndex within the specified list.
     * The iteration does not wrap around the list.
     */
    public DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType)
    {
        this(list, firstInitialIndex, lastInitialIndex, traversalType, false);
    }

    @Override
    public boolean hasNext()
    {
        // A -1 index or one past either end marks the end of the traversal.
        return (_currentIndex >= 0 && _currentIndex < _list.size());
    }

    @Override
    public T next()
    {
        // Calling this after hasNext() is false throws, because the index is outside the list.
        T item = _list.get(_currentIndex);

        // the next index is ready when we are outside of the initial index range
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex)
        {
            _currentIndex++;
        }
        else
        {
            switch (_traversalType)
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // every item outside the initial index range has been returned, so terminate the traversal
                    if (_numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1))
                    {
                        _currentIndex = -1;
                    }
                    else
                    {
                        _currentIndex = getNextIndex();
                    }
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return item;
    }

    private int getNextIndex()
    {
        int nextIndex;
        switch (_traversalType)
        {
            case OUTWARD_LOW_INDEX_FIRST:
                // The post-increment means even counts step one way and odd counts the other,
                // which makes the direction alternate.
                if (_numIterations++ % 2 == 0)
                {
                    nextIndex = --_backwardCounter;
                }
                else
                {
                    nextIndex = ++_forwardCounter;
                }
                break;

            case OUTWARD_HIGH_INDEX_FIRST:
                if (_numIterations++ % 2 == 0)
                {
                    nextIndex = ++_forwardCounter;
                }
                else
                {
                    nextIndex = --_backwardCounter;
                }
                break;

            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        if (nextIndex < 0)
        {
            if (_wrapsAround)
            {
                nextIndex = nextIndex + _list.size();
            }
            else
            {
                // Without wrapping, stepping past one end moves the other counter instead. If that
                // side is also past its end, the resulting index ends the walk.
                nextIndex = ++_forwardCounter;
            }
        }
        else if (nextIndex >= _list.size())
        {
            if (_wrapsAround)
            {
                // Wrapping maps the index back into range, for example 5 in a list of 4 becomes 1.
                nextIndex = nextIndex % _list.size();
            }
            else
            {
                nextIndex = --_backwardCounter;
            }
        }

        return nextIndex;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * @return The index of the next item that would be returned by next(), or -1 if the iteration has terminated.
     */
    public int getIndexOfNextItem()
    {
        // Lets callers look ahead without advancing the iterator.
        return hasNext() ? _currentIndex : -1;
    }

    /**
     * @return The distance of the next item to be returned from the initial index range (0 if it lies within the
     * range), or -1 if iteration has terminated.
     */
    public int getDistanceOfNextItem()
    {
        // Example: with range 3..5, index 1 gives 2, index 7 gives 2, and index 4 gives 0.
        return hasNext() ? (_currentIndex < _firstInitialIndex ? _firstInitialIndex - _currentIndex :
                (_currentIndex > _lastInitialIndex ? _currentIndex - _lastInitialIndex : 0)) : -1;
    }
}
