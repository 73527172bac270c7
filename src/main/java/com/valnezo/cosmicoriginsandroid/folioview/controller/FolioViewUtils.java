/*
 * Computes layout facts from a folio's target dimensions, its supported orientations and the
 * device orientation: page size, layout direction, whether an article scrolls smoothly, page
 * bounds and scroll positions. getArticleDescriptor is the one method that reads files: it parses
 * an article's manifest through FolioXmlReader and caches the result per article, and the page
 * methods go through it when given a null descriptor. Page bounds are built by placing each page
 * asset's extent after the previous one, and scroll positions come from those bounds or from whole
 * folio widths.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.graphics.Rect;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioReaderException;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Answers layout questions about folios and articles for the orientation the folio is shown in:
 * page size, layout direction, pages and overlay bounds. Its dependencies are injected statically
 * (see ApplicationModule staticInjections).
 * <p>
 * An article's content (pages and overlays) is read from its own Folio.xml once the folio parse
 * has loaded its manifest, and kept for later calls.
 */
@Singleton
public class FolioViewUtils {

    /**
     * Static fields filled by static injection, so every instance shares them and they are null
     * until that has run.
     */
    @Inject static DeviceUtils _deviceUtils;
    @Inject static FolioXmlReader _folioXmlReader;
    @Inject static StreamFactory _streamFactory;

    /**
     * Used when a folio gives no target dimensions.
     */
    public static final TargetDimension DEFAULT_TARGET_DIMENSION = new TargetDimension(1024, 768);

    /**
     * Content of the articles read so far; weak, so articles of a closed folio can go.
     */
    private final Map<Article, ArticleDescriptor> _articleContent = Collections.synchronizedMap(new WeakHashMap<Article, ArticleDescriptor>());

    @Inject
    public FolioViewUtils() {
    }

    /**
     * The orientation the folio is shown in: the one it supports, or the device's when it supports
     * both.
     */
    public Orientation getCurrentOrientation(Folio folio) {
        // A null folio, or any value other than the two single-orientation ones, falls back to the
        // device's orientation.
        SupportedOrientations supported = (folio != null ? folio.getSupportedOrientations() : null);
        if (supported == SupportedOrientations.PORTRAIT_ONLY) {
            return Orientation.PORTRAIT;
        } else if (supported == SupportedOrientations.LANDSCAPE_ONLY) {
            return Orientation.LANDSCAPE;
        }
        return _deviceUtils.getCurrentOrientation();
    }

    /**
     * The size of a page of the folio in the current orientation, in folio pixels. Example: target
     * dimensions 1024x768 give 768x1024 in portrait.
     */
    public Dimension getCurrentFolioDimensions(Folio folio) {
        TargetDimension target = folio.getTargetDimensions();
        // A folio without target dimensions is laid out as 1024 by 768.
        if (target == null) {
            target = DEFAULT_TARGET_DIMENSION;
        }
        if (getCurrentOrientation(folio) == Orientation.PORTRAIT) {
            return new Dimension(target.narrowDimension, target.wideDimension);
        }
        return new Dimension(target.wideDimension, target.narrowDimension);
    }

    /**
     * The content of the article (pages, overlays, layout), or null while its manifest has not
     * been loaded or cannot be read.
     */
    public ArticleDescriptor getArticleDescriptor(Article article) {
        ArticleDescriptor descriptor = _articleContent.get(article);
        // A cached descriptor is returned without touching the file; otherwise the file is read
        // only once the manifest is loaded and the article has a root folder.
        if (descriptor == null && article.isArticleManifestLoaded()) {
            File root = article.getRoot();
            if (root != null) {
                try {
                    // The manifest is read from the article's root folder under the folio's
                    // default manifest name, with the root also passed to the reader.
                    descriptor = _folioXmlReader.readArticleFolioXml(
                            _streamFactory.createFileInputStream(new File(root, Folio.DEFAULT_MANIFEST)), root);
                    // Only a successful read is cached; after a missing or unreadable file the
                    // failure is logged, null is returned and the next call reads again.
                    _articleContent.put(article, descriptor);
                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Article manifest was not found for %s", article.getId());
                } catch (FolioReaderException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Unable to read the article manifest of %s", article.getId());
                }
            }
        }
        return descriptor;
    }

    /**
     * The descriptor's layout, else the article's; horizontal when neither is known yet.
     */
    public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor descriptor) {
        // Example: descriptor layout null and article layout VERTICAL gives VERTICAL; both null
        // gives HORIZONTAL.
        LayoutType layout = (descriptor != null ? descriptor.layout : null);
        if (layout == null) {
            layout = article.getLayout();
        }
        return (layout != null ? layout : LayoutType.HORIZONTAL);
    }

    /**
     * True when the article scrolls freely (as one long page) in the current orientation.
     */
    public boolean isCurrentArticleSmoothscrolling(Article article) {
        SupportedOrientations smoothScrolling = article.getSmoothScrolling();
        // NONE or unset never scrolls smoothly and BOTH always does; a single orientation does
        // only when the current one matches.
        if (smoothScrolling == null || smoothScrolling == SupportedOrientations.NONE) {
            return false;
        }
        if (smoothScrolling == SupportedOrientations.BOTH) {
            return true;
        }
        Folio folio = article.getFolio();
        Orientation orientation = (folio != null ? getCurrentOrientation(folio) : _deviceUtils.getCurrentOrientation());
        // Example: PORTRAIT_ONLY in portrait gives true == true, so true; LANDSCAPE_ONLY in
        // portrait gives false == true, so false; LANDSCAPE_ONLY in landscape gives false ==
        // false, so true.
        return (smoothScrolling == SupportedOrientations.PORTRAIT_ONLY) == (orientation == Orientation.PORTRAIT);
    }

    /**
     * The article's page assets for the current orientation, or an empty list while its content is
     * not known.
     *
     * @param descriptor the article's content, or null to look it up
     */
    public List<Asset> getCurrentArticlePages(Article article, ArticleDescriptor descriptor) {
        // A null descriptor is looked up, which may read the manifest file; if it is still null
        // the empty list makes callers fall back to one page.
        if (descriptor == null) {
            descriptor = getArticleDescriptor(article);
        }
        if (descriptor == null) {
            return Collections.emptyList();
        }
        Folio folio = article.getFolio();
        // An article without a folio uses the device orientation directly.
        Orientation orientation = (folio != null ? getCurrentOrientation(folio) : _deviceUtils.getCurrentOrientation());
        return (orientation == Orientation.PORTRAIT ? descriptor.portraitPages : descriptor.landscapePages);
    }

    /**
     * The bounds of the article's pages in article coordinates, in page order: one folio page
     * after the other, left to right for the horizontal layout and top to bottom for the vertical
     * one. A smooth scrolling article's page keeps its asset's proportions along the layout
     * direction (a long page). While the content is not known, one folio page.
     */
    public List<Rect> getCurrentArticlePageBounds(Article article, ArticleDescriptor descriptor) {
        Dimension page = getCurrentFolioDimensions(article.getFolio());
        boolean vertical = (getCurrentArticleLayoutPolicy(article, descriptor) == LayoutType.VERTICAL);
        boolean smooth = isCurrentArticleSmoothscrolling(article);

        List<Rect> bounds = new ArrayList<Rect>();
        int offset = 0;
        for (Asset asset : getCurrentArticlePages(article, descriptor)) {
            // Each page takes one folio page along the layout direction, unless the article
            // scrolls smoothly and the asset has a positive size; then the extent keeps the
            // asset's aspect ratio against the folio page's other side.
            int extent = (vertical ? page.height : page.width);
            if (smooth && asset.size != null && asset.size.width > 0 && asset.size.height > 0) {
                // Example: a horizontal smooth page on a 1024x768 folio page with a 2048x768 asset
                // gets round(2048 * 768 / 768) = 2048; a vertical one on 768x1024 with a 768x3000
                // asset gets round(3000 * 768 / 768) = 3000.
                extent = (vertical ? Math.round((float) asset.size.height * page.width / asset.size.width)
                        : Math.round((float) asset.size.width * page.height / asset.size.height));
            }
            bounds.add(vertical ? new Rect(0, offset, page.width, offset + extent) : new Rect(offset, 0, offset + extent, page.height));
            // Offsets accumulate, so each page starts where the one before ended; three fixed
            // horizontal pages 1024 wide start at 0, 1024 and 2048.
            offset += extent;
        }
        // With no page assets the article still gets one folio page, so callers can always take
        // the first and last bounds.
        if (bounds.isEmpty()) {
            bounds.add(new Rect(0, 0, page.width, page.height));
        }
        return bounds;
    }

    /**
     * The number of pages of the article in the current orientation; 1 while its content is not
     * known.
     */
    public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor descriptor) {
        // Never below 1, so callers can use the count minus one as a last page index.
        return Math.max(1, getCurrentArticlePages(article, descriptor).size());
    }

    /**
     * The overlay's bounds for the orientation, null when it is not shown in it.
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
        return (orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds);
    }

    /**
     * The folio position showing the article: its index, at the article's offset in the folio.
     */
    public ScrollPosition createFolioScrollPosition(Folio folio, int articleIndex) {
        // Articles lie one folio width apart, so article 3 on a 1024-wide page sits at 3072; the
        // visible and focus indexes all name that article.
        return new ScrollPosition(articleIndex * getCurrentFolioDimensions(folio).width, articleIndex, articleIndex, articleIndex);
    }

    /**
     * The article position showing the page: its index, at the page's offset in the article (along
     * the layout direction).
     */
    public ScrollPosition createArticleScrollPosition(Article article, int pageIndex) {
        // Bounds are computed with a null descriptor, so the cached or freshly read content is
        // used.
        List<Rect> pages = getCurrentArticlePageBounds(article, null);
        // The bounds lookup clamps the index into the page list, while the returned position keeps
        // pageIndex as given; page 2 of horizontal pages 1024 wide gives offset 2048.
        Rect page = pages.get(Math.max(0, Math.min(pageIndex, pages.size() - 1)));
        int offset = (getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL ? page.top : page.left);
        return new ScrollPosition(offset, pageIndex, pageIndex, pageIndex);
    }
}
