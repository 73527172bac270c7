/*
 * Works out the pixel size for a page bitmap, asks PdfManager to draw it, waits for the result and
 * tags it with crop box, scaling factor and viewport before AbstractRenderer uses it; unload then
 * lets PdfManager release the document. The size starts as the asset size times the scaling
 * factor, is refitted to the declared content size, then capped.
 */
package com.valnezo.cosmicoriginsandroid.pdf;

import android.graphics.Rect;

import com.valnezo.cosmicoriginsandroid.content.AbstractRenderer;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.PdfAsset;
import com.valnezo.cosmicoriginsandroid.foliomodel.ScalingBehavior;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.image.PdfBitmap;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Renders one page of a PDF file through the PdfManager, whole, at the size the view shows it:
 * the page fitted into the declared content size as the scaling behavior says, times the
 * scaling factor, at most BitmapFactory.MAX_BITMAP_SIZE on a side. The bitmap's crop box is the
 * page's own size (the asset size), which the view lays the bitmap out by.
 * <p>
 * The viewport scalable renderer draws at the zoomed scale and is only used while the content is
 * zoomed; the other one draws at the anchor scale.
 */
public class PdfPageRenderer extends AbstractRenderer
{
    private final PdfManager _pdfManager;
    private final PdfAsset _asset;
    private final boolean _isOverlay;
    private final boolean _isViewportScalable;

    /**
     * @param isOverlay true draws the page on a transparent background, false on white
     */
    public PdfPageRenderer(PdfManager pdfManager, PdfAsset asset, boolean isOverlay, boolean isViewportScalable)
    {
        _pdfManager = pdfManager;
        _asset = asset;
        _isOverlay = isOverlay;
        _isViewportScalable = isViewportScalable;
    }

    @Override
    public boolean isViewportScalable()
    {
        return _isViewportScalable;
    }

    @Override
    protected RefCountedBitmap renderBitmap() throws Exception
    {
        final Dimension page = _asset.size;
        final float scalingFactor = getScalingFactor();
        float width = page.width * scalingFactor;
        float height = page.height * scalingFactor;

        final Dimension declared = getContentDeclaredSize();
        // Skipped when there is no declared size or the page has a zero side, which would make the
        // fit ratio divide by zero; the page size times the factor is kept then.
        if (declared != null && page.width > 0 && page.height > 0)
        {
            if (getScalingBehavior() == ScalingBehavior.ISOMORPHIC)
            {
                // The smaller ratio fits the whole page inside the declared box with its aspect
                // kept; for example a 600x800 page in a 1200x1200 box with factor 2 gives fit 1.5
                // and 1800x2400.
                final float fit = Math.min((float) declared.width / page.width, (float) declared.height / page.height);
                width *= fit;
                height *= fit;
            }
            else if (getScalingBehavior() == ScalingBehavior.ANISOMORPHIC)
            {
                // Anisomorphic ignores the page's aspect and stretches the bitmap to the declared
                // box.
                width = declared.width * scalingFactor;
                height = declared.height * scalingFactor;
            }
        }

        // For example 3000x1500 becomes 2048x1024.
        final float largest = Math.max(width, height);
        // Both sides are scaled by the same ratio, so the aspect survives the cap.
        if (largest > BitmapFactory.MAX_BITMAP_SIZE)
        {
            width = width * BitmapFactory.MAX_BITMAP_SIZE / largest;
            height = height * BitmapFactory.MAX_BITMAP_SIZE / largest;
        }

        // Rounding can give 0 for a tiny page or factor, so each side is at least 1 pixel; the
        // null region asks for the whole page.
        final Future<PdfBitmap> future = _pdfManager.getPageBitmap(_asset.uri.getPath(), _asset.pageIndex,
                Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), null, _isOverlay);
        final PdfBitmap bitmap;
        try
        {
            bitmap = future.get();
        }
        catch (InterruptedException e)
        {
            // cancel(false) drops the request without interrupting a render already running, and
            // the interrupt is passed on to the caller.
            future.cancel(false);
            throw e;
        }
        catch (ExecutionException e)
        {
            // Unwraps the failure so callers see what the render threw rather than the executor's
            // wrapper.
            throw (e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        }

        // The crop box is in page units, not bitmap pixels, so bitmaps of any resolution are laid
        // out the same way.
        bitmap.setCropBox(new Rect(0, 0, page.width, page.height));
        bitmap.setScalingFactor(scalingFactor);
        bitmap.setViewport(getViewport());
        return bitmap;
    }

    /**
     * The view no longer shows the page (it left the far window), so the document may close.
     */
    @Override
    public void unload()
    {
        super.unload();
        _pdfManager.releaseDocument(_asset.uri.getPath());
    }
}
