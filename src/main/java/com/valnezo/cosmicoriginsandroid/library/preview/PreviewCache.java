package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;

/**
 * A preview provider that can also keep previews: {@link #getPreview(PreviewDescriptor)} returns null
 * for one it does not hold.
 */
public interface PreviewCache extends PreviewProvider
{
    /**
     * Whether {@link #getPreview(PreviewDescriptor)} would find the preview, without loading it.
     */
    boolean hasPreview(PreviewDescriptor descriptor);

    /**
     * Stores the preview. The cache takes its own references; the caller keeps its own.
     */
    void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);
}
