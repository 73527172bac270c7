package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;

/**
 * A source of preview images.
 */
public interface PreviewProvider
{
    /**
     * Loads the preview on the calling thread.
     *
     * @return the preview, retained once for the caller (who must release it), or null if there is none
     * @throws InterruptedException if the thread is interrupted while loading
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
