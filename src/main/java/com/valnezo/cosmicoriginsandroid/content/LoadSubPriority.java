/*
 * Wraps a distance in an int so that renders in one lifecycle state can be ordered. The static
 * builders turn article and page distances, or a chunk distance inside a scrollable frame, into
 * that int.
 */
package com.valnezo.cosmicoriginsandroid.content;

/**
 * Orders loads within one lifecycle state: the one that compares less is loaded first. The value is
 * a distance from the focused content, so 0 is the most urgent.
 */
public class LoadSubPriority implements Comparable<LoadSubPriority>
{
    public static final LoadSubPriority HIGHEST = new LoadSubPriority(0);
    public static final LoadSubPriority LOWEST = new LoadSubPriority(Integer.MAX_VALUE);

    /**
     * Weight of one article step against one page step in createPagePriority, so any page of a
     * nearer article comes before the pages of a farther one.
     */
    private static final int ARTICLE_WEIGHT = 1000;

    private final int _value;

    public LoadSubPriority(int value)
    {
        _value = value;
    }

    /**
     * For a page: the article's distance from the focused article, then the page's distance from
     * the article's focused page. Example: article 1 away, page 2 away gives 1002.
     */
    public static LoadSubPriority createPagePriority(int articleDistance, int pageDistance)
    {
        // The order holds only while page distances stay below ARTICLE_WEIGHT. Absolute values
        // make direction irrelevant, so one page before and one page after both give 1.
        return new LoadSubPriority(Math.abs(articleDistance) * ARTICLE_WEIGHT + Math.abs(pageDistance));
    }

    /**
     * For a nested overlay of a scrollable frame in the near window: the number of chunks past the
     * in-view window, from 1. Example: in-view window 1, distance 1 gives 1.
     */
    public static LoadSubPriority createNearScrollableFrameNestedOverlayPriority(int distance, int inViewWindowSize)
    {
        // Distances inside the in-view window clamp to 0; example: window 3, distance 4 gives 4 -
        // 2 = 2.
        return new LoadSubPriority(Math.max(0, distance - Math.max(0, inViewWindowSize - 1)));
    }

    /**
     * For a nested overlay of a scrollable frame in the far window: the number of chunks past the
     * in-view and near windows, from 1.
     */
    public static LoadSubPriority createFarScrollableFrameNestedOverlayPriority(int distance, int inViewWindowSize, int nearWindowSize)
    {
        // Example: in-view window 1, near window 2, distance 3 gives 3 - 0 - 2 = 1.
        return new LoadSubPriority(Math.max(0, distance - Math.max(0, inViewWindowSize - 1) - nearWindowSize));
    }

    @Override
    public int compareTo(LoadSubPriority other)
    {
        // Compares without subtracting, since LOWEST holds Integer.MAX_VALUE and a difference
        // against it could overflow.
        return _value < other._value ? -1 : (_value == other._value ? 0 : 1);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash go by the value alone, matching compareTo.
        return (o instanceof LoadSubPriority) && ((LoadSubPriority) o)._value == _value;
    }

    @Override
    public int hashCode()
    {
        return _value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(_value);
    }
}
