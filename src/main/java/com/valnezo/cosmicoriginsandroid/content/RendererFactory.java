/*
 * Chooses how each asset becomes a bitmap. PDF assets go to the PdfManager with overlay and
 * viewport flags; other assets get a RasterRenderer that decodes the file through the injected
 * BitmapFactory. Both helpers are injected fields used by every renderer made here.
 * releaseResources first stops the work queued in AbstractRenderer, then frees the PDF manager's
 * resources.
 */
package com.valnezo.cosmicoriginsandroid.content;

import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.PdfAsset;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.pdf.PdfManager;

import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the renderer for an asset: raster files are decoded here, PDF pages are rendered by the
 * {@link PdfManager}. Every call makes a new renderer, for one view.
 */
@Singleton
public class RendererFactory
{
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;

    @Inject
    public RendererFactory()
    {
    }

    /**
     * A PDF asset gets a whole-page PDF renderer (see rendererForPdfAsset); any other asset a
     * renderer decoding its image file.
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset)
    {
        if (asset instanceof PdfAsset)
        {
            // Both flags are false: the whole page, not the zoomed viewport.
            return rendererForPdfAsset(article, (PdfAsset) asset, false, false);
        }
        return new RasterRenderer(asset);
    }

    /**
     * Hands the PDF page to the PdfManager.
     *
     * @param isOverlay true for an overlay's page, drawn on a transparent background; false for an
     * article page, drawn on white
     * @param isViewportScalable true for the renderer of the zoomed viewport, false for the whole
     * page
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean isOverlay, boolean isViewportScalable)
    {
        return _pdfManager.createRenderer(article, asset, isOverlay, isViewportScalable);
    }

    /**
     * Cancels the renders still queued and lets the PDF manager close its documents; called when
     * the folio view closes.
     */
    public void releaseResources()
    {
        // Queued renders are cancelled first, so none is left waiting to start after the PDF
        // manager has released its resources.
        AbstractRenderer.cancelQueuedRenders();
        _pdfManager.releaseResources();
    }

    /**
     * Decodes the asset's image file, whole, at most BitmapFactory.MAX_BITMAP_SIZE on a side. The
     * view scales it into its bounds, so zooming does not render again.
     */
    private class RasterRenderer extends AbstractRenderer
    {
        /**
         * Only the asset's uri path is read, and only at render time.
         */
        private final Asset _asset;

        RasterRenderer(Asset asset)
        {
            _asset = asset;
        }

        @Override
        public boolean isViewportScalable()
        {
            // Always false: the whole image is decoded once and scaled by the view.
            return false;
        }

        @Override
        protected RefCountedBitmap renderBitmap() throws Exception
        {
            // Checked before the decode, the costly step, so a render cancelled while queued ends
            // without reading the file; Thread.interrupted also clears the flag.
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }

            final String path = _asset.uri.getPath();
            final RefCountedBitmap bitmap = _bitmapFactory.decodeFile(path);
            // A null from decodeFile becomes an exception naming the uri, so a failed decode is
            // reported as an error rather than as a null bitmap.
            if (bitmap == null)
            {
                throw new FileNotFoundException("Unable to decode " + _asset.uri);
            }
            return bitmap;
        }
    }
}
