/*
 * Builds and drives the contents of one article page. The constructor takes the page's bounds and
 * image asset, then creates a content for each overlay in the current orientation whose middle
 * falls on this page. Each content is kept with its bounds in article coordinates. addToScrollView
 * attaches the views. Lifecycle, focus, on-screen and zoom changes are then passed out to every
 * content, and repeated state changes are skipped. removeContent undoes all of this and clears the
 * per-overlay data that overlays keep here through IOverlayDataStore.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.ContentFactory;
import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.content.IPlayableContent;
import com.valnezo.cosmicoriginsandroid.content.IScalableContent;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.OnImmediateScreenChangeListener;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.overlays.IOverlayDataStore;
import com.valnezo.cosmicoriginsandroid.content.overlays.IOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.OverlayFactory;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The content of one page of an article: the page image and the overlays whose middle lies on the
 * page. Their views go into the article's scroll view at article coordinates, the page image
 * beneath everything and the overlays above in manifest order. The article controller moves the
 * page through the lifecycle states and the focus, and passes on the zoom.
 */
public class ArticleContentViewController implements ViewController, IOverlayDataStore {

    /**
     * These are filled by the inject call at the top of the constructor, which has to run before
     * _folioViewUtils is used there.
     */
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject FolioViewUtils _folioViewUtils;

    private final Article _article;
    private final ArticleDescriptor _descriptor;
    private final Context _context;
    private final int _pageIndex;
    private final boolean _isVertical;
    /**
     * Base scale for scalable contents; setZoom multiplies it by the article zoom.
     */
    private final float _anchorScale;

    /**
     * A copy of the page rectangle at the clamped page index. It is also the bounds entry for the
     * page image.
     */
    private final Rect _pageBounds;
    private final FrameLayout _pageView;
    /**
     * Stays null when there is no page asset at this index. The frame then stays empty, and
     * _contents holds only overlays.
     */
    private IContent _pageContent = null;

    // Every content of the page (page image first) with its bounds in article coordinates
    private final List<IContent> _contents = new ArrayList<IContent>();
    /**
     * Every entry in _contents has bounds here, and localViewport relies on that.
     */
    private final Map<IContent, Rect> _contentBounds = new HashMap<IContent, Rect>();
    /**
     * State the overlays store through IOverlayDataStore, keyed by overlay; removeContent empties
     * it.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

    /**
     * Set by addToScrollView and reset to null by removeContent. While it is null, removeContent
     * takes no views out.
     */
    private ScrollView2D _scrollView = null;
    /**
     * The last state and sub priority applied, used to skip repeated calls to setLifecycleState.
     */
    private IContentLifecycle.LifecycleState _state = IContentLifecycle.LifecycleState.OUTSIDE;
    private LoadSubPriority _subPriority = LoadSubPriority.LOWEST;
    private boolean _isFocused = false;
    private boolean _isOnScreen = false;

    /**
     * @param descriptor the article's content; null to look it up
     * @param pageIndex the page, from 0
     * @param isVertical true when the article's pages follow each other downward
     * @param anchorScale the scale the folio is shown at
     */
    ArticleContentViewController(Article article, ArticleDescriptor descriptor, Context context, int pageIndex,
                                 boolean isVertical, float anchorScale) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _article = article;
        // The lookup can still yield null; overlays are then not created, as the check further
        // down shows.
        _descriptor = (descriptor != null ? descriptor : _folioViewUtils.getArticleDescriptor(article));
        _context = context;
        _pageIndex = pageIndex;
        _isVertical = isVertical;
        _anchorScale = anchorScale;

        List<Rect> pages = _folioViewUtils.getCurrentArticlePageBounds(article, _descriptor);
        // Math.min clamps the index, so with 3 page bounds an index of 5 uses page 2. The list
        // must hold at least one rectangle.
        _pageBounds = new Rect(pages.get(Math.min(pageIndex, pages.size() - 1)));

        _pageView = new FrameLayout(context);
        // The margins place the frame at the page's position in article coordinates.
        _pageView.setLayoutParams(layoutParamsFor(_pageBounds));

        List<Asset> assets = _folioViewUtils.getCurrentArticlePages(article, _descriptor);
        // The page image is created only when an asset exists for this index.
        if (pageIndex < assets.size()) {
            _pageContent = _contentFactory.contentForPage(article, assets.get(pageIndex), context);
            _pageView.addView(_pageContent.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _contents.add(_pageContent);
            _contentBounds.put(_pageContent, _pageBounds);
        }

        if (_descriptor != null) {
            // The same bounds list is passed on, so pageOf places overlays by the rectangles used
            // for this page.
            createOverlays(pages);
        }
    }

    /**
     * Creates the overlays shown in this orientation whose middle is on this page (or, outside
     * all pages, on the nearest page).
     */
    private void createOverlays(List<Rect> pages) {
        // The orientation is read once and used for every overlay's bounds and for creating its
        // content.
        Orientation orientation = _folioViewUtils.getCurrentOrientation(_article.getFolio());
        for (Overlay overlay : _descriptor.overlays) {
            Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
            // Overlays with no bounds in this orientation are skipped. pageOf gives each overlay
            // exactly one page index, so among pages built from the same list, only one takes it.
            if (bounds == null || pageOf(bounds, pages) != _pageIndex) {
                continue;
            }

            // Passing this controller as the data store is what lets overlays keep state in
            // _overlayData.
            IContent content = _overlayFactory.contentForOverlay(_article, overlay, this, orientation, _context);
            if (content == null) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Unsupported overlay %s", overlay.id);
                continue;
            }
            // Overlay views are positioned on their own rather than inside the page frame, because
            // addToScrollView adds them straight to the scroll view.
            content.getView().setLayoutParams(layoutParamsFor(bounds));
            _contents.add(content);
            _contentBounds.put(content, new Rect(bounds));
        }
    }

    private int pageOf(Rect bounds, List<Rect> pages) {
        // Only the midpoint along the paging axis counts. For horizontal pages [0,768) and
        // [768,1536), an overlay from 700 to 900 has centerX 800, which is not below 768 but is
        // below 1536, so it goes to page 1.
        int middle = (_isVertical ? bounds.centerY() : bounds.centerX());
        for (int i = 0; i < pages.size(); i++) {
            Rect page = pages.get(i);
            // Only each page's far edge is tested, so pages must be in order along the axis; a
            // middle before the first page falls on page 0.
            if (middle < (_isVertical ? page.bottom : page.right)) {
                return i;
            }
        }
        // A middle past every page goes to the last page. With an empty list this gives -1, which
        // matches no page index.
        return pages.size() - 1;
    }

    private static RelativeLayout.LayoutParams layoutParamsFor(Rect bounds) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        return params;
    }

    /**
     * The page image's view.
     */
    @Override
    public View getView() {
        // Only the page frame is returned; overlay views are not inside it.
        return _pageView;
    }

    /**
     * Puts the page's views into the article's scroll view: the page image beneath everything, the
     * overlays on top.
     */
    public void addToScrollView(ScrollView2D scrollView) {
        _scrollView = scrollView;
        // Index 0 puts the page frame first among the scroll view's children, so it draws beneath
        // everything already there.
        scrollView.addView(_pageView, 0);
        for (IContent content : _contents) {
            if (content != _pageContent) {
                // Overlays are added in _contents order, which follows the manifest, so later
                // overlays draw on top. postInitialize runs only after the view is in the scroll
                // view.
                scrollView.addView(content.getView());
                if (content instanceof IOverlayView) {
                    ((IOverlayView) content).postInitialize();
                }
            }
        }
    }

    /**
     * Moves every content of the page to the state; a sub priority change alone is passed on
     * too.
     */
    public void setLifecycleState(IContentLifecycle.LifecycleState state, LoadSubPriority subPriority) {
        // Only NEAR and FAR carry a sub priority; for the other states a change in sub priority
        // alone is ignored.
        boolean hasSubPriority = (state == IContentLifecycle.LifecycleState.NEAR || state == IContentLifecycle.LifecycleState.FAR);
        // For example, going from NEAR with one sub priority to NEAR with another still passes
        // through, but a second identical call returns here.
        if (state == _state && (!hasSubPriority || subPriority.equals(_subPriority))) {
            return;
        }
        _state = state;
        _subPriority = subPriority;

        // The loop walks a snapshot, so changes to _contents made during the callbacks do not
        // affect it.
        for (IContent content : new ArrayList<IContent>(_contents)) {
            IContentLifecycle lifecycle = content.getLifecycleDelegate();
            switch (state) {
                case IN_VIEW:
                    // Each content tracks its own state, so onInView is sent only to contents not
                    // already in view.
                    if (lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                        lifecycle.onInView();
                    }
                    break;
                case NEAR:
                    // onNear and onFar are sent even to contents already in that state, so that a
                    // new sub priority reaches them.
                    lifecycle.onNear(subPriority);
                    break;
                case FAR:
                    lifecycle.onFar(subPriority);
                    break;
                default:
                    // OUTSIDE, and any other state, ends here; onExitFar is sent only to contents
                    // that are not already outside.
                    if (lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                        lifecycle.onExitFar();
                    }
                    break;
            }
        }
    }

    /**
     * The page became (or stopped being) the focused page of the focused article.
     */
    public void setFocused(boolean isFocused) {
        // Only real transitions reach the contents, so onFocus and onUnfocus alternate for each
        // content.
        if (isFocused != _isFocused) {
            _isFocused = isFocused;
            for (IContent content : new ArrayList<IContent>(_contents)) {
                if (isFocused) {
                    content.getLifecycleDelegate().onFocus();
                } else {
                    content.getLifecycleDelegate().onUnfocus();
                }
            }
        }
    }

    /**
     * The page came onto (or left) the screen.
     */
    public void setOnScreen(boolean isOnScreen) {
        if (isOnScreen != _isOnScreen) {
            _isOnScreen = isOnScreen;
            for (IContent content : new ArrayList<IContent>(_contents)) {
                // Only contents that implement the listener are told.
                if (content instanceof OnImmediateScreenChangeListener) {
                    if (isOnScreen) {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                    } else {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                    }
                }
            }
        }
    }

    /**
     * Passes the article's zoom to the contents that render again when zoomed.
     *
     * @param zoom the article's zoom, 1 when not zoomed
     * @param viewport the part of the article on screen, in article coordinates
     */
    public void setZoom(float zoom, Rect viewport, boolean isFinalScale) {
        // The target scale is anchorScale × zoom; an anchor of 0.5 at zoom 2 gives contents a
        // scale of 1.0 against a base of 0.5.
        for (IContent content : _contents) {
            if (content instanceof IScalableContent) {
                ((IScalableContent) content).setScalingFactor(_anchorScale, _anchorScale * zoom, localViewport(content, viewport), isFinalScale);
            }
        }
    }

    /**
     * Passes the part of the zoomed article on screen to the contents that render it.
     */
    public void setZoomedViewport(Rect viewport, boolean isScrolling) {
        for (IContent content : _contents) {
            if (content instanceof IScalableContent) {
                ((IScalableContent) content).setViewportWhenScaled(localViewport(content, viewport), isScrolling);
            }
        }
    }

    /**
     * The viewport in the content view's own coordinates, scaled to the content's pixels.
     */
    private Rect localViewport(IContent content, Rect viewport) {
        // Bounds come from _contentBounds, which holds an entry for every content this controller
        // made.
        Rect bounds = _contentBounds.get(content);
        Rect local = new Rect(viewport);
        // Shifts the viewport by the content's top-left corner: a viewport of (100,200,500,800)
        // over bounds at (50,100) becomes (50,100,450,700).
        local.offset(-bounds.left, -bounds.top);
        return local;
    }

    /**
     * Unloads every content and takes the views out of the scroll view.
     */
    public void removeContent() {
        // Screen exit, unfocus and then OUTSIDE are sent in this order, so contents get every exit
        // event before playback is reset and the views come out.
        setOnScreen(false);
        setFocused(false);
        // Because OUTSIDE carries no sub priority, this call does nothing when the page is already
        // outside.
        setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE, LoadSubPriority.LOWEST);

        for (IContent content : _contents) {
            if (content instanceof IPlayableContent) {
                ((IPlayableContent) content).getPlayDelegate().reset();
            }
            // The page image's view is inside _pageView, so it leaves together with the frame
            // below.
            if (_scrollView != null && content != _pageContent) {
                _scrollView.removeView(content.getView());
            }
        }
        if (_scrollView != null) {
            _scrollView.removeView(_pageView);
            _scrollView = null;
        }
        // Stored overlay state is dropped, while the contents themselves stay in _contents.
        _overlayData.clear();
    }

    // ========================================================================
    // IOverlayDataStore
    // ========================================================================

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Returns null when nothing is stored for the overlay.
        return _overlayData.get(overlay);
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Storing null removes the entry, so a later retrieve returns null in both cases.
        if (data != null) {
            _overlayData.put(overlay, data);
        } else {
            _overlayData.remove(overlay);
        }
    }
}
