/*
 * Shows a folio as a horizontally scrolling row with one article per chunk and keeps only the
 * articles near the focused one loaded. Scroll-view movement becomes a new folio ScrollPosition in
 * onScrollChanged. The folio's position-changed signal then brings each change back into
 * handleScrollPositionChange, which updates visibility, recomputes the load windows and snaps the
 * view when someone else moved the position. Construction injects the dependencies and sets the
 * folio, and the first size change builds and lays out the scroll view, loads content and
 * registers activity lifecycle handlers. While the folio activity is paused, the load window
 * shrinks to one and scroll changes are merged for replay on resume.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.analytics.AnalyticsFolioController;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.folioview.view.FolioView;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.signal.ChangeSignalMessage;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingArrayList;
import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.CollectionUtils;
import com.valnezo.cosmicoriginsandroid.utils.DpsIterator;
import com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

public class FolioViewController extends Object implements ScrollView2D.ScrollListener, ViewController {
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ConfigService _configService;
    @Inject NavigationController _navController;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ActivityLifecycleService _activityLifecycleService;

    private Folio _folio = null;
    /**
     * Maps an article's index in the folio to its loaded controller. An index that is absent means
     * the article is unloaded. Every load and unload path reads or writes this map.
     */
    private SparseArray<ArticleViewController> _loadedArticleControllers = null;
    /**
     * Indexes marked visible by the last handleWindowChange, used to hide articles that have left
     * the viewport.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    private Context _context = null;
    private ScrollView2D _scrollView = null;
    private FolioView _folioView = null;
    /**
     * Scale applied to the unscaled folio size to fit the view, computed in layoutFolioScrollView
     * and handed to each new article controller.
     */
    private float _folioScale = 1.0f;
    /**
     * Number of neighbouring items loaded on each side of the focus: two while active and one
     * while paused.
     */
    private int _farWindowSize = NUM_VERTICAL_CHUNKS_TO_LOAD;
    /**
     * While true, scroll changes are merged into _scrollChangeWhilePaused instead of being
     * applied.
     */
    private boolean _activityPaused = false;
    public static final int NUM_VERTICAL_CHUNKS_TO_LOAD_PAUSED = 1;
    public static final int NUM_VERTICAL_CHUNKS_TO_LOAD = 2;
    /**
     * The scroll changes received while paused, as one: the first one's old value and the latest
     * one's new value and sender. On resume it is replayed.
     */
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    /**
     * Floor for the configured scale-up cap. With the cap at 1.0, a folio can shrink to fit but is
     * never enlarged.
     */
    public static final float SCALE_UP_FOLIOS_MAXIMUM_DEFAULT = 1.0f;

    /**
     * Registered on the folio's position-changed signal in setFolio and removed in removeContent.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            handleScrollPositionChange(message);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // The null check skips pauses that arrive after removeContent. The paused flag is set
            // even when the activity is finishing, but the window is shrunk and recomputed only
            // when it is not.
            if (activity instanceof FolioActivity && null != _folio) {
                _activityPaused = true;
                if (!activity.isFinishing()) {
                    _farWindowSize = NUM_VERTICAL_CHUNKS_TO_LOAD_PAUSED;
                    // With the window at one, recomputing unloads articles that are now out of
                    // range.
                    updateContentLifecycleWindows(_folio.getScrollPosition());
                }
            }
        }
    };
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Unregisters all three lifecycle handlers that initializeViews added. The folio
            // position handler stays registered here.
            if (activity instanceof FolioActivity) {
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
            }
        }
    };
    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity && null != _folio) {
                // The flag must be cleared before the replay. Otherwise handleScrollPositionChange
                // would merge the queued message back into itself instead of applying it.
                _activityPaused = false;
                _farWindowSize = NUM_VERTICAL_CHUNKS_TO_LOAD;
                if (null != _scrollChangeWhilePaused) {
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
                // Recomputed with the restored two-item window and the folio's current position,
                // so content dropped during the pause is loaded again.
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        }
    };

    /**
     * Injection must come first, because createFolioView, the analytics call inside removeContent
     * and setFolio all use injected fields.
     */
    FolioViewController(Folio folio, Context context) {
        super();

        if (null == context) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _context = context;

        _folioView = _viewFactory.createFolioView(_context);
        // Building the scroll view is deferred until the folio view reports a real size, because
        // layout needs the available width and height.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                initializeViews(width, height);
            }
        });

        _folioView.setBackgroundColor(_context.getResources().getColor(R.color.folio_view_background));

        // _folio is still null here, so setFolio's removeContent call only notifies analytics
        // before the new folio is attached.
        setFolio(folio);
    }

    /**
     * Call this method only after we're attached to the view hierarchy,
     * that is, only after onSizeChanged() has been called at least once.
     *
     * @param width  width of the folio view
     * @param height height of the folio view
     */
    private void initializeViews(int width, int height) {
        // Only the first size change builds anything. Later changes, such as after a rotation,
        // only log, and the layout keeps the first size.
        if (null == _scrollView) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.DISTANCE_HALF);
            _scrollView.setScalingEnabled(false);

            _folioView.addView(_scrollView);

            // The scale and the scrollable extent are set before scrolling and loading, because
            // both of those use the folio dimensions and scale.
            layoutFolioScrollView(width, height);

            scrollToCurrentPosition();
            // Loads the initial articles around the stored focus.
            updateContentLifecycleWindows(_folio.getScrollPosition());

            // listen for when our activity is paused/resumed
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            // The lifecycle handlers are registered only after the first load. A pause before that
            // point therefore has no effect here.
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);

            updateAnalyticsFolioPosition();
        } else {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    private void updateAnalyticsFolioPosition() {
        // The focus index is used directly as an index into the article list, so it must be within
        // range.
        int articleIndex = _folio.getScrollPosition().getFocusIndex();
        Article article = _folio.getArticles().get(articleIndex);
        _analyticsFolioController.updateAnalyticsArticleInformation(article, null, _folio);
    }

    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message) {
        // While paused, each new message is merged into the kept one, so the replay compares
        // against the position from before the pause.
        if (_activityPaused) {
            _scrollChangeWhilePaused = (_scrollChangeWhilePaused == null ? message : new ChangeSignalMessage<ScrollPosition>(
                    _scrollChangeWhilePaused.getOldValue(), message.getNewValue(), message.getSender()));
        } else {
            ScrollPosition oldValue = message.getOldValue();
            ScrollPosition newValue = message.getNewValue();

            // A change in the first or last visible index means the set of on-screen articles
            // changed. For example, moving from 2..3 to 3..4 hides article 2 and shows article 4.
            if (oldValue.getFirstIndex() != newValue.getFirstIndex() ||
                    oldValue.getLastIndex() != newValue.getLastIndex()) {
                handleWindowChange(newValue);
            }

            // Load windows depend only on the focus, so they are recomputed only when the focus
            // moves.
            if (oldValue.getFocusIndex() != newValue.getFocusIndex()) {
                updateContentLifecycleWindows(newValue);
            }

            // Positions that came from onScrollChanged carry this controller as sender and are
            // already on screen. Only positions set elsewhere cancel any running animation and
            // jump to the focus.
            if (message.getSender() != this) {
                // Snap to the new position if it's not coming from the ScrollView itself.
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }

            // Analytics is refreshed on every applied change, even if only scrollX moved.
            updateAnalyticsFolioPosition();
        }
    }

    void setFolio(Folio folio) {
        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }

        // Passing the current folio again is a no-op, which keeps its handler from being
        // registered twice.
        if (folio != _folio) {
            // Detaches the old folio's handler and unloads all of its article controllers before
            // the switch.
            removeContent();
            _folio = folio;

            _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);

            _loadedArticleControllers = new SparseArray<ArticleViewController>();
        }
    }

    private void layoutFolioScrollView(int width, int height) {
        Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        int viewWidth = folioDimension.width;
        int viewHeight = folioDimension.height;

        float scaleUpMaximum = getScaleUpFoliosMaximum();

        // The folio is fitted inside the view and capped by the scale-up maximum. For a 768x1024
        // folio in a 600x800 view, both ratios are 0.78125, so the scale is 0.78125. In a
        // 1080x1920 view, the fit ratio is 1.40625, but with the default cap of 1.0 the scale is
        // 1.0.
        _folioScale = Math.min(Math.min((float) width / (float) viewWidth, (float) height / (float) viewHeight), scaleUpMaximum);
        _scrollView.setScalingFactor(_folioScale, _folioScale, null, true);

        // The scroll view is sized to the scaled folio and centred in the folio view. At scale
        // 0.78125 that gives 600x800.
        int targetWidth = Math.round(_folioScale * viewWidth);
        int targetHeight = Math.round(_folioScale * viewHeight);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(params);

        int articleCount = _folio.getArticles().size();
        // The content extent is given in unscaled units: the article width and height and the
        // article count, with horizontal-only snapping.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, viewWidth, articleCount, viewHeight, 1.0f);
    }

    private float getScaleUpFoliosMaximum() {
        Float scaleUpFoliosMaximum = _configService.getFloat("ScaleUpFoliosMaximum");

        // A missing config value falls back to the default cap of 1.0.
        if (scaleUpFoliosMaximum == null) {
            scaleUpFoliosMaximum = SCALE_UP_FOLIOS_MAXIMUM_DEFAULT;
        }

        // Don't let people accidentally turn the feature off.
        scaleUpFoliosMaximum = Math.max(scaleUpFoliosMaximum, SCALE_UP_FOLIOS_MAXIMUM_DEFAULT);
        // The result is always at least 1.0, because a configured 0.5 is raised to 1.0. Folios are
        // therefore never shrunk below what fits the view.
        return scaleUpFoliosMaximum;
    }

    // ========================================================================
    // Content lifecycle:
    // Dynamically load/unload article content based on the scrolled position.
    // Articles close to the current focus are loaded at the article level,
    // and additionally get page-level near/far windows.
    // Articles far from the focus will be unloaded.
    // ========================================================================

    private void updateContentLifecycleWindows(ScrollPosition scrollPosition) {
        SignalingArrayList<Article> articleList = _folio.getArticles();
        SparseArray<ArticleViewController> controllers = _loadedArticleControllers;
        // Starts with every loaded controller. Each one the loop still wants is taken out, and
        // whatever remains is unloaded at the end. When no set is returned, an empty one is used.
        Set<ArticleViewController> controllersToRemove = CollectionUtils.sparseArrayToSet(controllers);
        if (controllersToRemove == null) {
            controllersToRemove = new TreeSet<ArticleViewController>();
        }

        int focusIndex = scrollPosition.getFocusIndex();
        // Remaining budgets for items above and below the focus. One budget is spent per
        // neighbouring article, or per page for horizontal articles, and an item on a side whose
        // budget is zero is skipped.
        int numHighLevelItems = _farWindowSize;
        int numLowLevelItems = _farWindowSize;

        int leftmostVisibleIndex = scrollPosition.getFirstIndex();
        int rightmostVisibleIndex = scrollPosition.getLastIndex();

        DpsIterator<Article> iterator = new DpsIterator<Article>(articleList, focusIndex, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST);
        while (iterator.hasNext()) {
            int index = iterator.getIndexOfNextItem();

            boolean isHighIndex = focusIndex < index;
            boolean isFocus = focusIndex == index;
            boolean isLowIndex = focusIndex > index;

            int distanceFromFocus = 0;
            if (index != focusIndex) {
                // Distance is one plus the amount already spent on that side. With a window of 2,
                // the first neighbour with an untouched budget gets 2 - 2 + 1 = 1, and one after a
                // single item was spent gets 2 - 1 + 1 = 2.
                distanceFromFocus = _farWindowSize - (isHighIndex ? numHighLevelItems : numLowLevelItems) + 1;
            }

            Article article = iterator.next();

            // This check runs after next(), so once both budgets are spent the loop stops without
            // loading the item just taken.
            if (0 == numHighLevelItems && 0 == numLowLevelItems) {
                break;
            }

            if (isHighIndex && 0 == numHighLevelItems) {
                continue;
            }

            if (isLowIndex && 0 == numLowLevelItems) {
                continue;
            }

            // An article within the folio's first and last visible indexes counts as visible even
            // if its distance is large.
            boolean isVisible = index >= leftmostVisibleIndex && index <= rightmostVisibleIndex;
            ArticleViewController controller = controllers.get(index);

            // Missing controllers are created with the current distance and visibility. Existing
            // ones are kept by removing them from the unload set.
            if (null == controller) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "LOADING ARTICLE (%d): %s", index, article.getId());
                controller = addArticle(article, index, distanceFromFocus, isVisible);
            } else {
                controllersToRemove.remove(controller);
            }

            controller.setDistanceFromFocusArticle(distanceFromFocus, isVisible);

            if (!isFocus) {
                controller.setArticleScaleToDefault();
                // A horizontal article before the focus is moved to its last page, and one after
                // the focus to its first page, so the page at the shared edge faces the focused
                // article.
                if (index < scrollPosition.getFocusIndex() && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                    _navController.setArticlePosition(article.getId(), NavigationController.ArticleBoundary.LAST);
                } else if (index > scrollPosition.getFocusIndex() && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                    _navController.setArticlePosition(article.getId(), NavigationController.ArticleBoundary.FIRST);
                }
            }

            // -------------------------------------------------------------------------------------------------------------------------
            // Near and far windows work differently depending on whether the article is laid out horizontally.
            boolean isHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
            // This is the article's own focused page, not its folio index. Page windows are
            // measured from it.
            int previouslyFocusedIndex = article.getScrollPosition().getFocusIndex();

            if (isFocus) {
                if (isHorizontal) {
                    // ----------------------------------------------
                    // Horizontal, and in focus
                    // ----------------------------------------------

                    // Number of pages after the article's focused page.
                    int numPagesAfterFocused = _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - previouslyFocusedIndex - 1;

                    // High Index
                    int numItemsHighLevel = Math.min(numPagesAfterFocused, Math.max(0, numHighLevelItems - 1));
                    // Pages after the focused page take from the high budget, but always leave one
                    // unit of it. For a five-page article focused on page 2 with a budget of 2,
                    // the page count after focus is 2, one page is taken and the high budget drops
                    // to 1.
                    numHighLevelItems -= numItemsHighLevel;

                    // Low Index
                    int numItemsLowLevel = Math.min(previouslyFocusedIndex, Math.max(0, numLowLevelItems - 1));
                    // The same page-taking on the low side: from page 2, min(2, 1) = 1 page is
                    // taken, and the low budget drops to 1.
                    numLowLevelItems -= numItemsLowLevel;

                    // Near window covers the pages taken on both sides of the focused page.
                    int nearWindowSize = (Math.max(numItemsHighLevel, numItemsLowLevel) * 2) + 1;

                    // Continuing the example, the near window is max(1, 1) * 2 + 1 = 3. A
                    // remaining budget of exactly one, with more pages on that side, widens the
                    // far window by 2 to 5 and spends that unit. Both sides share this single
                    // increase, so the example ends with both budgets at zero and no neighbouring
                    // article loaded.
                    int farWindowSize = nearWindowSize;
                    if (numHighLevelItems == 1 && numPagesAfterFocused > numItemsHighLevel) {
                        farWindowSize += 2;
                        numHighLevelItems--;
                    }
                    if (numLowLevelItems == 1 && previouslyFocusedIndex > numItemsLowLevel) {
                        if (farWindowSize == nearWindowSize) {
                            farWindowSize += 2;
                        }
                        numLowLevelItems--;
                    }

                    // For a vertical focused article the budgets are left untouched, so both
                    // neighbours on each side can still load.
                    controller.setNearAndFarWindowSize(nearWindowSize, farWindowSize);
                } else {
                    // Vertical and in focus; fixed near+far windows.
                    controller.setNearAndFarWindowSize(3, 5);
                }
            } else if (isHighIndex) {
                if (isHorizontal) {
                    // ----------------------------------------------
                    // Horizontal
                    // ----------------------------------------------

                    int numPagesAfterFocused = _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - previouslyFocusedIndex - 1;

                    // High Index
                    int numItemsHighLevel = Math.min(numPagesAfterFocused, Math.max(0, numHighLevelItems - 1));
                    // A horizontal article after the focus uses only the high budget. With a
                    // budget of 2 and four pages after its focused page, one page is taken,
                    // leaving 1. The near window is then 1 * 2 + 1 = 3.
                    numHighLevelItems -= numItemsHighLevel;

                    int lowerLevelSize;
                    if (numItemsHighLevel == 0) {
                        lowerLevelSize = 0;
                    } else {
                        lowerLevelSize = (numItemsHighLevel * 2) + 1;
                    }
                    int higherLevelSize;
                    if (numHighLevelItems == 1 && numPagesAfterFocused > numItemsHighLevel) {
                        // The last unit of budget either widens the far window by 2, giving 5 in
                        // the example, or, when nothing was taken for the near window, opens a far
                        // window of size 1.
                        higherLevelSize = lowerLevelSize + ((lowerLevelSize == 0) ? 1 : 2);
                        numHighLevelItems--;
                    } else {
                        higherLevelSize = lowerLevelSize;
                    }
                    controller.setNearAndFarWindowSize(lowerLevelSize, higherLevelSize);
                } else {
                    // Vertical

                    int lowerLevelSize = (numHighLevelItems == 1) ? 0 : 1;
                    // A vertical article after the focus costs one budget unit. It gets a near
                    // window of 1 only if more budget remains after it, otherwise 0, and its far
                    // window is always 1.
                    int higherLevelSize = 1;
                    numHighLevelItems--;

                    controller.setNearAndFarWindowSize(lowerLevelSize, higherLevelSize);
                }
            } else { // isLowIndex
                if (isHorizontal) {
                    // ----------------------------------------------
                    // Horizontal
                    // ----------------------------------------------

                    // Low Index
                    int numItemsLowLevel = Math.min(previouslyFocusedIndex, Math.max(0, numLowLevelItems - 1));
                    // This mirrors the high-index horizontal case, with pages before the article's
                    // focused page taken from the low budget.
                    numLowLevelItems -= numItemsLowLevel;

                    int lowerLevelSize;
                    if (numItemsLowLevel == 0) {
                        lowerLevelSize = 0;
                    } else {
                        lowerLevelSize = (numItemsLowLevel * 2) + 1;
                    }
                    int higherLevelSize;
                    // As on the high side, the last low unit widens the far window by 2, or by 1
                    // when the near window is empty.
                    if (numLowLevelItems == 1 && previouslyFocusedIndex > numItemsLowLevel) {
                        higherLevelSize = lowerLevelSize + ((lowerLevelSize == 0) ? 1 : 2);
                        numLowLevelItems--;
                    } else {
                        higherLevelSize = lowerLevelSize;
                    }
                    controller.setNearAndFarWindowSize(lowerLevelSize, higherLevelSize);
                } else {
                    // Vertical

                    int lowerLevelSize = (numLowLevelItems == 1) ? 0 : 1;
                    // A vertical article before the focus costs one low unit, with the same 0-or-1
                    // near window rule as on the high side.
                    int higherLevelSize = 1;
                    numLowLevelItems--;

                    controller.setNearAndFarWindowSize(lowerLevelSize, higherLevelSize);
                }
            }
        }

        // These controllers fell outside both budgets, so their views are removed and their map
        // entries dropped.
        for (ArticleViewController controller : controllersToRemove) {
            removeArticle(controller, true);
        }
    }

    private void handleWindowChange(ScrollPosition scrollPosition) {
        HashSet<Integer> previouslyVisibleSet = _lastVisibleWindowSet;
        // The previous set is kept to find indexes that have just left the viewport, and the new
        // set is rebuilt from scratch.
        _lastVisibleWindowSet = new HashSet<Integer>();

        int viewableArticleIndex = scrollPosition.getFirstIndex();

        // Every index from first to last inclusive is made visible. A visible article that is not
        // yet loaded is loaded at once, with distance equal to its absolute offset from the focus.
        while (viewableArticleIndex <= scrollPosition.getLastIndex()) {
            ArticleViewController controller = _loadedArticleControllers.get(viewableArticleIndex);
            if (null == controller) {
                Article article = _folio.getArticles().get(viewableArticleIndex);
                controller = addArticle(article, viewableArticleIndex, Math.abs(scrollPosition.getFocusIndex() - viewableArticleIndex), true);
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "LOADING ARTICLE (%d): %s", viewableArticleIndex, article.getId());
            }

            controller.setImmediateVisibility(true);
            // Removing still-visible indexes leaves only those that scrolled out of view.
            previouslyVisibleSet.remove(viewableArticleIndex);
            _lastVisibleWindowSet.add(viewableArticleIndex);

            viewableArticleIndex++;
        }
        // Indexes whose controller has since been unloaded are skipped.
        for (Integer index : previouslyVisibleSet) {
            ArticleViewController controller = _loadedArticleControllers.get(index);
            if (null != controller) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    // ========================================================================
    // ScrollListener interface
    // ========================================================================
    @Override
    public void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The chunks under the left and right edges of the viewport are taken as the first and
        // last visible article indexes.
        int firstIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int lastIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        int focusIndex;

        ScrollPosition scrollPosition = _folio.getScrollPosition();
        focusIndex = scrollPosition.getFocusIndex();

        // The focus moves only when the viewport has left it. With focus 3, a viewport of 4..5
        // moves it to 4 and a viewport of 1..2 moves it to 2. A viewport of 2..4, which still
        // contains 3, keeps it at 3.
        if (firstIndex >= focusIndex && lastIndex > focusIndex) {
            focusIndex = firstIndex;
        } else if (firstIndex < focusIndex && lastIndex <= focusIndex) {
            focusIndex = lastIndex;
        }

        // Update position, sending ourselves as a reference to the sender.
        // That way we won't get back around into an infinite loop
        // and we can choose whether or not to scroll to reflect this position change.
        scrollPosition = new ScrollPosition(scrollX, firstIndex, lastIndex, focusIndex);

        // Passing this as sender lets handleScrollPositionChange skip the snap for movement the
        // user already made.
        _folio.setScrollPosition(scrollPosition, this, false);
    }

    // ========================================================================
    // ViewController interface
    // ========================================================================
    @Override
    public View getView() {
        // The folio view exists from construction on, but the scroll view inside it is added only
        // after the first size change.
        return _folioView;
    }

    // ------------------------------------------------------------------------
    public void removeContent() {
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            // Clearing the folio makes the activity handlers that check it ignore later pause and
            // resume events.
            _folio = null;
        }

        if (_loadedArticleControllers != null) {

            for (int i = 0; i < _loadedArticleControllers.size(); ++i) {
                // Controllers are not removed from the map one by one, so positions in the array
                // stay fixed during the loop. The whole map is cleared afterwards.
                removeArticle(_loadedArticleControllers.valueAt(i), false);
            }

            _loadedArticleControllers.clear();
        }

        _analyticsFolioController.notifyOfRemovingFolio();
    }

    // ------------------------------------------------------------------------
    private void removeArticle(ArticleViewController controller, boolean removeFromCache) {
        // The view is detached before the controller releases its content. With removeFromCache,
        // the controller's own index is used to drop its map entry.
        _scrollView.removeView(controller.getView());
        controller.removeContent();
        if (removeFromCache) {
            _loadedArticleControllers.remove(controller.getIndex());
        }
    }

    private ArticleViewController addArticle(Article article, int index, int distanceFromFocus, boolean isVisible) {
        ArticleViewController controller = _controllerFactory.createArticleController(article, index, _context, distanceFromFocus, isVisible, _folioScale);
        // The controller is registered under its folio index before its view is added.
        _loadedArticleControllers.put(index, controller);

        Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimension.width, dimension.height);
        // Articles sit side by side at unscaled widths. For example, index 2 with a width of 768
        // starts at 1536.
        params.leftMargin = dimension.width * index;

        _scrollView.addView(controller.getView(), params);

        return controller;
    }

    private void scrollToCurrentPosition() {
        // Scroll to the appropriate item immediately.
        int articleWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
        // The target x is in unscaled units, for example focus 3 with a width of 768 gives 2304.
        // scrollToScaledPosition is given that value without applying _folioScale.
        int x = articleWidth * _folio.getScrollPosition().getFocusIndex();
        _scrollView.scrollToScaledPosition(x, 0);
    }
}
