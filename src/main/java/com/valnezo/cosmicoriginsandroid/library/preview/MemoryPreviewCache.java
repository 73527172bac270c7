/*
 * Every lookup, store and eviction runs under the map's lock, so reference counts change together
 * with the map. getPreview gives the caller a new reference that the caller must release;
 * cachePreview retains before it puts, and entryRemoved releases the map's reference on eviction
 * or replacement.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import android.util.LruCache;

import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;

/**
 * Keeps previews in memory, up to an eighth of the heap; the least recently used ones go first.
 * The cache holds one reference on each bitmap it keeps and releases it when the bitmap leaves.
 */
public class MemoryPreviewCache implements PreviewCache
{
    private final LruCache<PreviewDescriptor, RefCountedBitmap> _cache;

    /**
     * For example, a 256 MB heap gives a limit of 32768 KB.
     */
    public MemoryPreviewCache()
    {
        // Sizes are counted in kilobytes.
        _cache = new LruCache<PreviewDescriptor, RefCountedBitmap>((int) (Runtime.getRuntime().maxMemory() / 8 / 1024))
        {
            @Override
            protected int sizeOf(PreviewDescriptor key, RefCountedBitmap value)
            {
                // Counting at least 1 keeps a bitmap under 1 KB from being free; for example,
                // 300x400 at 4 bytes per pixel is 480000 bytes, counted as 468.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, PreviewDescriptor key, RefCountedBitmap oldValue,
                    RefCountedBitmap newValue)
            {
                // Runs for eviction, for replacement by put and for removal alike; it is called
                // from within put, so it runs inside the lock that cachePreview holds.
                oldValue.release();
            }
        };
    }

    /**
     * Never blocks.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor)
    {
        // The lock keeps an eviction from releasing the bitmap between the lookup and the retain.
        synchronized (_cache)
        {
            RefCountedBitmap bitmap = _cache.get(descriptor);
            if (bitmap != null)
            {
                bitmap.retain();
            }
            return bitmap;
        }
    }

    @Override
    public boolean hasPreview(PreviewDescriptor descriptor)
    {
        synchronized (_cache)
        {
            // get counts as a use, so this check also moves the entry to the most recently used
            // end.
            return _cache.get(descriptor) != null;
        }
    }

    @Override
    public void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor)
    {
        synchronized (_cache)
        {
            // Putting the same bitmap again would release the reference the cache already holds.
            if (_cache.get(descriptor) != bitmap)
            {
                // Retained before the put, so the cache's own reference exists before the entry
                // can be evicted and released.
                bitmap.retain();
                _cache.put(descriptor, bitmap);
            }
        }
    }
}
