/*
 * Picks the view for one article page by asset type. A PDF page gets two AssetViews over the same
 * asset, each with its own renderer from the RendererFactory, stacked by a CrossfadeView with no
 * thumbnail layer. Any other asset gets a single AssetView whose renderer decodes the file. Every
 * call builds new views and renderers, so no two pages share them.
 */
package com.valnezo.cosmicoriginsandroid.content;

import android.content.Context;

import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.PdfAsset;
import com.valnezo.cosmicoriginsandroid.model.Article;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the content showing an article page: an AssetView for a raster page; for a PDF page, a
 * CrossfadeView of the whole page and, while zoomed, the sharper zoomed page over it.
 */
@Singleton
public class ContentFactory
{
    @Inject RendererFactory _rendererFactory;

    @Inject
    public ContentFactory()
    {
    }

    public IContent contentForPage(Article article, Asset asset, Context context)
    {
        if (asset instanceof PdfAsset)
        {
            PdfAsset pdfAsset = (PdfAsset) asset;
            AssetView pageView = new AssetView(context, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false), asset, LoadPriority.ContentType.PAGE);
            // Differs from pageView only in the last flag, which asks for the zoomed-viewport
            // renderer; it is passed last so it becomes the top layer.
            AssetView zoomedView = new AssetView(context, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true), asset, LoadPriority.ContentType.PAGE);
            return new CrossfadeView(context, LoadPriority.ContentType.PAGE, null, pageView, zoomedView);
        }
        return new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset, LoadPriority.ContentType.PAGE);
    }
}
