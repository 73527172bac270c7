/*
 * Orders preview loads first by reason and then by a sequence number taken when each priority is
 * made, so within one reason the earliest request sorts first. Each generator is bound to one
 * reason and draws its numbers from one shared counter.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The priority of a preview load. Priorities are ordered by urgency: the one that compares less is
 * loaded first (as the head of a PriorityQueue). The load reason decides first, then the order in
 * which the priorities were generated, earlier first.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority>
{
    /**
     * Why a preview is loaded, most urgent first.
     */
    public enum LoadReason
    {
        /** A cover on screen waits for it. */
        IN_VIEW,
        /** Prefetched into the memory cache. */
        MEMORY_PRE_CACHE,
        /** Prefetched into the disk cache. */
        DISK_PRE_CACHE
    }

    /**
     * Shared by every generator, so priorities of one reason keep the order they were made in even
     * when they come from different generators.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final LoadReason _reason;
    private final long _sequence;

    private PreviewLoadPriority(LoadReason reason, long sequence)
    {
        _reason = reason;
        _sequence = sequence;
    }

    @Override
    public int compareTo(PreviewLoadPriority other)
    {
        // Enum compareTo follows declaration order, so IN_VIEW sorts ahead of both prefetch
        // reasons; for example, IN_VIEW#9 comes before DISK_PRE_CACHE#2.
        int result = _reason.compareTo(other._reason);
        if (result == 0)
        {
            // Explicit comparison, not a subtraction cast to int, keeps large long differences
            // from giving the wrong sign.
            result = _sequence < other._sequence ? -1 : (_sequence == other._sequence ? 0 : 1);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return _reason + "#" + _sequence;
    }

    /**
     * Makes priorities of one load reason, each one less urgent than the one before.
     */
    public static class PreviewLoadPriorityGenerator
    {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason)
        {
            _reason = reason;
        }

        public PreviewLoadPriority getNext()
        {
            // getAndIncrement gives each number out only once, even across threads, starting at 0.
            return new PreviewLoadPriority(_reason, SEQUENCE.getAndIncrement());
        }
    }
}
