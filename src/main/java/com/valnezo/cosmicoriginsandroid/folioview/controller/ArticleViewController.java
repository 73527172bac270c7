/*
 * Builds and drives the view of one article: until the article's content is known it shows the
 * article's info and listens to the article's changed signal, then it builds a scroll view sized
 * from the page bounds FolioViewUtils gives. Every change of scroll offset, article visibility,
 * distance from focus or page windows ends in updatePages, which creates, updates or drops one
 * ArticleContentViewController per page index in a SparseArray. Scrolls by the reader are written
 * back to the article's scroll position with this controller as sender, while positions set by
 * others come back through the scroll position signal and are applied to the scroll view. Scale
 * changes reach every loaded page as a ratio of scale to anchor scale. removeContent must be the
 * last call, since it sets a flag that every later update checks.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.folioview.view.ArticleView;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.signal.ChangeSignalMessage;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Shows one article of the folio: its pages in a scroll view snapping page by page (horizontally
 * or vertically, as its layout says; freely for a smooth scrolling article), or its title and
 * description until the folio parse has read its manifest.
 * <p>
 * The folio controller sets the article's distance from the focused article, whether it is on
 * screen, and the near and far page windows around its focused page. Pages on screen are in view,
 * pages within the windows near or far, and the others are unloaded. The reader's page is kept in
 * the article's scroll position, which the navigation controller may also set.
 */
public class ArticleViewController implements ViewController, ScrollView2D.ScrollListener, ScrollView2D.ScaleListener,
        Comparable<ArticleViewController> {

    /**
     * Filled by the application graph on the constructor's first line, so they are null before it
     * has run.
     */
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final int _index;
    private final Context _context;
    private final float _folioScale;
    private final ArticleView _articleView;

    /**
     * Set by loadContent; _scrollView stays null until the content is known, and the null checks
     * in applyScrollPosition and updatePages make those methods do nothing before then.
     */
    private ArticleDescriptor _descriptor = null;
    private ScrollView2D _scrollView = null;
    private List<Rect> _pageBounds = null;
    private boolean _isVertical = false;
    /**
     * Controllers of the loaded pages keyed by page index; an index is absent while its page is
     * off screen and outside both windows.
     */
    private final SparseArray<ArticleContentViewController> _pages = new SparseArray<ArticleContentViewController>();

    /**
     * A window size of 0 leaves no page near or far, so until setNearAndFarWindowSize runs only
     * on-screen pages load.
     */
    private int _distanceFromFocus;
    private boolean _isVisible;
    private int _nearWindowSize = 0;
    private int _farWindowSize = 0;
    /**
     * Set once by removeContent and checked by the handlers, which may still run after it, so a
     * removed article never rebuilds or moves its pages.
     */
    private boolean _removed = false;

    /**
     * Positions set by others (navigation, back stack) move the pages.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            // Positions this controller sets in onScrollChanged carry it as sender and are
            // skipped, so a reader's own scroll is not applied back, which would reset the scale
            // and end the running animation.
            if (message.getSender() != ArticleViewController.this) {
                applyScrollPosition(message.getNewValue());
            }
        }
    };

    /**
     * Waits for the folio parse to load the article's manifest; changes come on the parse thread.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            if (_article.isArticleManifestLoaded()) {
                // The scroll view is built on the UI thread, and the checks run there, since
                // removeContent or an earlier change may have come in between.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handler is removed only once the content is built; if the manifest
                        // cannot be read, loadContent stays false and the next change tries again.
                        if (!_removed && _scrollView == null && loadContent()) {
                            _article.getChangedSignal().remove(_articleChangedHandler);
                        }
                    }
                });
            }
        }
    };

    /**
     * @param index the article's position in the folio
     * @param distanceFromFocus see setDistanceFromFocusArticle
     * @param isVisible true when the article is on screen
     * @param folioScale the scale the folio is shown at
     */
    ArticleViewController(Article article, int index, Context context, int distanceFromFocus, boolean isVisible, float folioScale) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;
        _distanceFromFocus = distanceFromFocus;
        _isVisible = isVisible;
        _folioScale = folioScale;

        _articleView = _viewFactory.createArticleView(context);
        // Listens from the start, but applyScrollPosition ignores positions until the scroll view
        // exists.
        _article.getScrollPositionChangedSignal().add(_scrollPositionChangedHandler);

        // When the manifest is already loaded the pages are built at once and the article info is
        // never shown.
        if (!loadContent()) {
            _articleView.showArticleInfo(article);
            _article.getChangedSignal().add(_articleChangedHandler);
        }
    }

    /**
     * Builds the page scroll view once the article's content is known.
     *
     * @return false while the content is not known
     */
    private boolean loadContent() {
        _descriptor = _folioViewUtils.getArticleDescriptor(_article);
        if (_descriptor == null) {
            return false;
        }

        _isVertical = (_folioViewUtils.getCurrentArticleLayoutPolicy(_article, _descriptor) == LayoutType.VERTICAL);
        _pageBounds = _folioViewUtils.getCurrentArticlePageBounds(_article, _descriptor);
        Dimension page = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        // The bounds list is never empty (one folio page while nothing is known), so the last
        // element always exists.
        Rect lastPage = _pageBounds.get(_pageBounds.size() - 1);

        ScrollView2D.SnappingType snapping;
        if (_folioViewUtils.isCurrentArticleSmoothscrolling(_article)) {
            snapping = ScrollView2D.SnappingType.NONE;
        } else {
            snapping = (_isVertical ? ScrollView2D.SnappingType.VERTICAL_ONLY : ScrollView2D.SnappingType.HORIZONTAL_ONLY);
        }

        _scrollView = _viewFactory.createScrollView(_context);
        // Sizes are given as one page in each direction times a page count along the layout axis.
        // Example: three horizontal pages of 1024x768 end at right 3072, giving width 1024 times
        // 3.0 and height 768 times 1.0; a vertical article ending at bottom 3000 with 1024-high
        // pages gives about 2.93 pages.
        if (_isVertical) {
            _scrollView.setDimensionsOfScrollableContent(snapping, page.width, 1.0f, page.height, (float) lastPage.bottom / page.height);
        } else {
            _scrollView.setDimensionsOfScrollableContent(snapping, page.width, (float) lastPage.right / page.width, page.height, 1.0f);
        }
        _scrollView.setScalingEnabled(true);
        _scrollView.addScrollListener(this);
        _scrollView.addScaleListener(this);
        _articleView.setContentView(_scrollView);

        // Runs only after the view is attached, since applyScrollPosition needs _scrollView; it
        // restores the position the article already had.
        applyScrollPosition(_article.getScrollPosition());
        updatePages();
        return true;
    }

    /**
     * Scrolls the pages to the position's offset, kept within the article.
     */
    private void applyScrollPosition(ScrollPosition position) {
        if (_scrollView == null || _removed) {
            return;
        }
        // Zoom and any running animation are ended before scrolling, so the new offset is applied
        // at the default scale.
        _scrollView.resetScale();
        _scrollView.finishAnimation();

        // The last offset shows the end of the article a screen before its end.
        Rect lastPage = _pageBounds.get(_pageBounds.size() - 1);
        Dimension screen = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        int maxOffset = Math.max(0, (_isVertical ? lastPage.bottom - screen.height : lastPage.right - screen.width));
        // Example: three horizontal pages ending at 3072 on a 1024-wide screen give maxOffset
        // 2048; an offset of 5000 becomes 2048 and -10 becomes 0. An article shorter than the
        // screen gets maxOffset 0.
        int offset = Math.max(0, Math.min(position.getPixelOffset(), maxOffset));

        if (_isVertical) {
            _scrollView.scrollToScaledPosition(0, offset);
        } else {
            _scrollView.scrollToScaledPosition(offset, 0);
        }
        // The page states follow the new offset, which changes which pages are on screen.
        updatePages();
    }

    /**
     * The first and last pages on screen.
     */
    private int[] getVisiblePages() {
        RectF viewport = _scrollView.getViewportRect();
        float start = (_isVertical ? viewport.top : viewport.left);
        float end = (_isVertical ? viewport.bottom : viewport.right);
        // A viewport under one unit long, as before the view is laid out, is treated as one
        // first-page length from its start, so a page still counts as on screen.
        if (end - start < 1.0f) {
            Rect first = _pageBounds.get(0);
            end = start + (_isVertical ? first.height() : first.width());
        }

        int first = -1;
        int last = -1;
        // Example: viewport 1024..2048 over pages 0..1024, 1024..2048 and 2048..3072 gives only
        // page 1, since page 0 ends at 1024, not past 1025, and page 2 starts at 2048, not before
        // 2047.
        for (int i = 0; i < _pageBounds.size(); i++) {
            Rect page = _pageBounds.get(i);
            float pageStart = (_isVertical ? page.top : page.left);
            float pageEnd = (_isVertical ? page.bottom : page.right);
            // One unit of tolerance, so rounding never shows a neighbour page.
            if (pageEnd > start + 1.0f && pageStart < end - 1.0f) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        // No page overlaps when the viewport lies before the content or past its end: the first
        // page is used in the first case, the last one otherwise.
        if (first < 0) {
            first = last = (start <= 0 ? 0 : _pageBounds.size() - 1);
        }
        return new int[] {first, last};
    }

    private int getFocusedPage() {
        // The stored focus index is clamped into the page range, so a negative index or one saved
        // for more pages still names a page; with no bounds yet it is 0.
        int focus = _article.getScrollPosition().getFocusIndex();
        return Math.max(0, Math.min(focus, (_pageBounds != null ? _pageBounds.size() : 1) - 1));
    }

    /**
     * Moves each page to its state: in view on screen, near or far within the windows around
     * the focused page, else unloaded. Only the focused page of the focused article has the focus.
     */
    private void updatePages() {
        if (_scrollView == null || _removed) {
            return;
        }

        int focus = getFocusedPage();
        int[] visible = getVisiblePages();
        // A window of n pages gives a radius of (n-1)/2: 1 gives 0 (the focus alone), 3 gives 1, 4
        // also gives 1; 0 gives -1, which no distance meets.
        int nearRadius = (_nearWindowSize > 0 ? (_nearWindowSize - 1) / 2 : -1);
        int farRadius = (_farWindowSize > 0 ? (_farWindowSize - 1) / 2 : -1);

        for (int i = 0; i < _pageBounds.size(); i++) {
            boolean onScreen = _isVisible && i >= visible[0] && i <= visible[1];
            int distance = Math.abs(i - focus);

            IContentLifecycle.LifecycleState state;
            // The checks run in order, so an on-screen page is IN_VIEW however far from the focus,
            // and the near window wins over the far one. Example: focus 4, near 3, far 7 make
            // pages 3 to 5 NEAR, 1, 2, 6 and 7 FAR and the rest OUTSIDE, unless on screen.
            if (onScreen) {
                state = IContentLifecycle.LifecycleState.IN_VIEW;
            } else if (distance <= nearRadius) {
                state = IContentLifecycle.LifecycleState.NEAR;
            } else if (distance <= farRadius) {
                state = IContentLifecycle.LifecycleState.FAR;
            } else {
                state = IContentLifecycle.LifecycleState.OUTSIDE;
            }

            ArticleContentViewController page = _pages.get(i);
            // Leaving both windows and the screen unloads the page and frees its index; coming
            // back later builds a new controller.
            if (state == IContentLifecycle.LifecycleState.OUTSIDE) {
                if (page != null) {
                    page.removeContent();
                    _pages.remove(i);
                }
                continue;
            }

            // A page built while the view is zoomed gets the current zoom ratio at once, since
            // onScaleChanged reaches only pages already loaded.
            if (page == null) {
                page = _controllerFactory.createArticleContentController(_article, _descriptor, _context, i, _isVertical, _folioScale);
                page.addToScrollView(_scrollView);
                _pages.put(i, page);
                if (_scrollView.getScalingFactor() != _scrollView.getAnchorScalingFactor()) {
                    page.setZoom(_scrollView.getScalingFactor() / _scrollView.getAnchorScalingFactor(), getViewport(), true);
                }
            }
            // On screen first, so a page coming on screen renders at once rather than queued.
            page.setOnScreen(onScreen);
            // The load priority combines the article's distance from the focused article with the
            // page's distance from the focused page.
            page.setLifecycleState(state, LoadSubPriority.createPagePriority(_distanceFromFocus, distance));
            page.setFocused(_distanceFromFocus == 0 && i == focus);
        }
    }

    /**
     * The viewport rounded to whole pixels, since the page controllers take a Rect.
     */
    private Rect getViewport() {
        RectF viewport = _scrollView.getViewportRect();
        return new Rect(Math.round(viewport.left), Math.round(viewport.top), Math.round(viewport.right), Math.round(viewport.bottom));
    }

    // ========================================================================
    // Folio controller interface
    // ========================================================================

    /**
     * @param distanceFromFocus 0 for the focused article, more the farther it is
     * @param isVisible true when the article is on screen
     */
    public void setDistanceFromFocusArticle(int distanceFromFocus, boolean isVisible) {
        // The distance sets load priorities and whether this article's focused page gets the
        // focus; visibility decides whether any page can be IN_VIEW.
        _distanceFromFocus = distanceFromFocus;
        _isVisible = isVisible;
        updatePages();
    }

    /**
     * The article came onto (or left) the screen.
     */
    public void setImmediateVisibility(boolean isVisible) {
        // A repeated value is ignored, so no page work is done for it.
        if (isVisible != _isVisible) {
            _isVisible = isVisible;
            updatePages();
        }
    }

    /**
     * Sets the page windows around the focused page, each a number of pages centered on it (1 is
     * the focused page alone, 3 adds one page on each side, 0 is none).
     */
    public void setNearAndFarWindowSize(int nearWindowSize, int farWindowSize) {
        if (nearWindowSize != _nearWindowSize || farWindowSize != _farWindowSize) {
            _nearWindowSize = nearWindowSize;
            _farWindowSize = farWindowSize;
            updatePages();
        }
    }

    /**
     * Ends any zoom of the article.
     */
    public void setArticleScaleToDefault() {
        // Before the content is built there is no scroll view and so nothing to reset.
        if (_scrollView != null) {
            _scrollView.resetScale();
        }
    }

    public int getIndex() {
        return _index;
    }

    @Override
    public View getView() {
        return _articleView;
    }

    /**
     * Unloads every page and stops following the article.
     */
    public void removeContent() {
        // The flag is set first, so a change handler already queued on the UI thread, or a scroll
        // event still arriving, finds it and does nothing.
        _removed = true;
        _article.getScrollPositionChangedSignal().remove(_scrollPositionChangedHandler);
        _article.getChangedSignal().remove(_articleChangedHandler);

        // Each loaded page unloads its content; the map is then emptied so no controller is kept.
        for (int i = 0; i < _pages.size(); i++) {
            _pages.valueAt(i).removeContent();
        }
        _pages.clear();
    }

    @Override
    public int compareTo(ArticleViewController another) {
        // Orders controllers by the article's index in the folio, so a sorted list follows folio
        // order; equal indexes compare as equal.
        return _index < another._index ? -1 : (_index == another._index ? 0 : 1);
    }

    // ========================================================================
    // ScrollView2D listeners
    // ========================================================================

    /**
     * Keeps the article's scroll position: the offset, the pages on screen and the focused page,
     * which moves only once the screen lies wholly on one side of it.
     */
    @Override
    public void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (_removed) {
            return;
        }
        // Visible pages come from the scroll view's viewport, not from the scrollX and scrollY
        // given.
        int[] visible = getVisiblePages();
        int previousFocus = getFocusedPage();
        int focus = previousFocus;
        // Focus moves only once the focused page has left the screen: with focus 2, visible pages
        // 2 to 3, 1 to 2 or 0 to 4 keep it, 3 to 4 moves it to 3, and 0 to 1 moves it to 1.
        if (visible[0] >= focus && visible[1] > focus) {
            focus = visible[0];
        } else if (visible[0] < focus && visible[1] <= focus) {
            focus = visible[1];
        }

        // This controller is the sender, so its own scroll position handler skips the change;
        // updatePages then reads the focus back from the article.
        _article.setScrollPosition(new ScrollPosition(_isVertical ? scrollY : scrollX, visible[0], visible[1], focus), this, false);
        updatePages();

        // While zoomed, every loaded page is given the moved viewport.
        if (_scrollView.getScalingFactor() != _scrollView.getAnchorScalingFactor()) {
            Rect viewport = getViewport();
            for (int i = 0; i < _pages.size(); i++) {
                _pages.valueAt(i).setZoomedViewport(viewport, true);
            }
        }

        // Analytics are updated only for the focused article, and only when its focused page
        // changed.
        if (focus != previousFocus && _distanceFromFocus == 0) {
            _analyticsFolioController.updateAnalyticsArticleInformation(_article, _descriptor, null);
        }
    }

    @Override
    public void onScaleChanged(ScrollView2D view, float anchorScale, float scale, boolean isFinalScale) {
        Rect viewport = getViewport();
        for (int i = 0; i < _pages.size(); i++) {
            // Each page gets the ratio of current to anchor scale, for example 2.0 for scale 3.0
            // over anchor 1.5, with isFinalScale as given.
            _pages.valueAt(i).setZoom(scale / anchorScale, viewport, isFinalScale);
        }
    }
}
