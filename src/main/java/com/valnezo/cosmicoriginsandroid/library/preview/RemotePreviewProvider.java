/*
 * Loads a preview through DistributionService and scales it to the width of the descriptor, and to
 * its height when that is above zero. It returns null when the server has no preview.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;

/**
 * Fetches previews from the distribution server and scales them to the descriptor's size. When the
 * descriptor has no height, the image keeps its own aspect ratio.
 */
public class RemotePreviewProvider implements PreviewProvider
{
    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory)
    {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException
    {
        RefCountedBitmap original = _distributionService.getLibraryPreview(descriptor.folio, descriptor.orientation);
        if (original == null)
        {
            return null;
        }
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        // Example: width 300 and an original of 600x800 give 300*800/600 = 400; Math.max keeps a
        // very wide image from rounding to a height of 0.
        if (height <= 0)
        {
            height = Math.max(1, Math.round((float) width * original.getBitmap().getHeight()
                    / original.getBitmap().getWidth()));
        }
        RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(original, width, height);
        // When the factory returns the original itself, its single reference passes to the caller
        // unchanged.
        if (scaled != original)
        {
            original.release();
        }
        return scaled;
    }
}
