/*
 * Shows a scrollable frame overlay as a ScrollView2D whose content is split into a grid of chunks,
 * each the size of the frame itself, and creates nested overlay content only for chunks near the
 * viewport. The frame's own lifecycle callbacks set three window sizes (in view, near, far).
 * Scrolling updates the viewport's chunk edges and a focus chunk that is kept inside them.
 * loadVisibleContent creates and announces overlays in the chunks the viewport touches, while
 * loadDisplayedContent drives each created overlay's lifecycle by its distance from the focus
 * chunk and removes those beyond the far window. Neither method does anything until the scroll
 * view's first layout.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.content.IPlayableContent;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.OnImmediateScreenChangeListener;
import com.valnezo.cosmicoriginsandroid.content.delegates.ContentLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.ButtonOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.ImageOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.MultiStateOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.PdfAsset;
import com.valnezo.cosmicoriginsandroid.foliomodel.ScrollableFrameOverlay;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView implements IOverlayView, ScrollView2D.ScrollListener, IOverlayDataStore {

    // ****************************************
    // Member vars
    // ****************************************

    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

    /**
     * Overlays currently inside the viewport. Every value here is taken from _addedContent, and
     * loadVisibleContent keeps this map in step with the viewport's chunk edges.
     */
    private final Map<Overlay, IContent> _visibleContent = new HashMap<Overlay, IContent>();
    /**
     * Every overlay whose view has been created and added to the scroll view, with its content. It
     * is not final because loadDisplayedContent replaces it with the map of overlays it keeps.
     */
    private Map<Overlay, IContent>     _addedContent   = new HashMap<Overlay, IContent>();

    @Inject ViewFactory                _viewFactory;
    @Inject OverlayFactory             _overlayFactory;
    @Inject FolioViewUtils             _folioViewUtils;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    private final ScrollView2D _scrollView;

    private final Context     _context;
    private final Article     _article;
    /**
     * Indexed [column][row] by chunk. Each cell holds that chunk's overlays, or null for an empty
     * chunk. The grid is chosen for the current orientation.
     */
    private final Overlay[][][] _overlayChunkGrid;

    /**
     * The number of frame-sized chunks on each axis, rounded up, so a partial last chunk still
     * counts as one.
     */
    private final int _horizontalChunkCount;
    private final int _verticalChunkCount;

    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;

    private final Rect _scrollableBounds;

    /**
     * The focus chunk on each axis, from which loadDisplayedContent measures distance.
     * onScrollChanged moves it only when it falls outside the viewport's chunk range.
     */
    private int _horizontalFocusChunkIndex      = 0;
    private int _verticalFocusChunkIndex        = 0;

    /**
     * The inclusive chunk range the viewport touches, as last read from the scroll view.
     */
    private int _leftChunkIndex                 = 0;
    private int _rightChunkIndex                = 0;
    private int _topChunkIndex                  = 0;
    private int _bottomChunkIndex               = 0;

    /**
     * Window sizes in chunks, changed only through setWindowSize. All three start at zero, so no
     * content is created until a lifecycle callback sets them.
     */
    private int _inViewWindowSize = 0;
    private int _nearWindowSize = 0;
    private int _farWindowSize = 0;

    /**
     * Stays true until the scroll view's first layout. While it is true, both load methods return
     * at once, so no overlay is created before that layout.
     */
    private boolean _needsLoadContentOnLayout = true;

    // ****************************************
    // Constructors
    // ****************************************

    public ScrollableFrameOverlayView(final Context context,final Article article, ScrollableFrameOverlay overlay, Orientation orientation){

        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _overlay = overlay;
        _orientation = orientation;
        // The chunk grid and scrollable bounds are fixed to one orientation for the life of the
        // view. Any orientation other than LANDSCAPE or PORTRAIT is rejected.
        if (_orientation == Orientation.LANDSCAPE) {
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        } else if (_orientation == Orientation.PORTRAIT) {
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        }
        else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        // Setup lifecycle
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null){
            @Override
            public void onInView() {
                super.onInView();
                // Window sizes by frame state: in view (1,1,1) gives radii 0,1,2. Near (0,1,1)
                // gives radii -1,0,1, so the focus chunk is near and its neighbours are far. Far
                // (0,0,1) gives radii -1,-1,0, so only the focus chunk is loaded, as far.
                setWindowSize(1, 1, 1);
            }

            @Override
            public void onNear(LoadSubPriority priority) {
                super.onNear(priority);
                setWindowSize(0, 1, 1);
            }

            @Override
            public void onFar(LoadSubPriority priority) {
                super.onFar(priority);
                setWindowSize(0, 0, 1);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                // Copies the keys first because removeAndUnloadOverlay removes entries from
                // _addedContent, which would break a loop over the live key set.
                for (final Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
                    removeAndUnloadOverlay(overlay);
                }
                _visibleContent.clear();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                // Refreshes which overlays are in the viewport before passing focus on to every
                // created child.
                loadVisibleContent();
                for (final IContent content : _addedContent.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Unfocusing discards stored child data and scrolls back to the start position.
                // The chunk indexes are then re-read so they match the reset viewport, and this
                // throws if a focus index lands past the right or bottom edge.
                _overlayDataStore.clear();
                resetScrollPosition();
                resetChunkIndexes();
                for (final IContent content : _addedContent.values()) {
                    if (content != null) {
                        content.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override
            public boolean isReadyToDisplay() {
                // Always reports ready, without waiting for any child content.
                return true;
            }
        };

        // Create scroll view
        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.addScrollListener(this);

        // The frame's own bounds set the chunk size, so one chunk is exactly one frame view.
        final Rect contentBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        final int scrollableContentResolutionX = contentBounds.width();
        final int scrollableContentResolutionY = contentBounds.height();

        // Example: a scrollable width of 2500 and a frame width of 1000 give 2.5 horizontal
        // chunks, which becomes 3 after the Math.ceil below.
        final float horizontalNumChunks = (float) _scrollableBounds.width() / (float) scrollableContentResolutionX;
        final float verticalNumChunks = (float) _scrollableBounds.height() / (float) scrollableContentResolutionY;

        // No snapping, so the viewport can come to rest across a chunk boundary.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,scrollableContentResolutionX,  horizontalNumChunks,  scrollableContentResolutionY, verticalNumChunks);

        resetScrollPosition();

        _horizontalChunkCount = (int) Math.ceil(horizontalNumChunks);
        _verticalChunkCount = (int) Math.ceil(verticalNumChunks);

        // A scroll bar is enabled only when the overlay asks for indicators and that axis has more
        // than one chunk.
        if (_overlay.showScrollIndicators) {
            if (_verticalChunkCount > 1) {
                _scrollView.setVerticalScrollBarEnabled(true);
            }
            if (_horizontalChunkCount > 1) {
                _scrollView.setHorizontalScrollBarEnabled(true);
            }
        }

        // Load content once the first layout has occurred
        _scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs once. The flag is cleared first so later layout changes do not reload
                // content; after that, loading is driven by scrolling and window-size changes.
                if (_needsLoadContentOnLayout) {
                    _needsLoadContentOnLayout = false;
                    loadVisibleContent();
                    loadDisplayedContent();
                }
            }
        });
    }

    // ****************************************
    // Scroll Helpers
    // ****************************************

    private void resetScrollPosition() {
        // Stops any running animation so it cannot move the view after the reset. The target is
        // the negated scrollable-bounds offset: for example, bounds left -300 and top 0 scroll to
        // (300, 0).
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
    }

    /**
     * Re-reads all four viewport edges and both focus chunks from the scroll view. A focus index
     * beyond the right or bottom edge throws.
     */
    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
        }
        if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
        }
    }

    /**
     * Reloads only when a size actually changes, so repeated callbacks for the same state do no
     * work.
     */
    private void setWindowSize(int inView, int near, int far) {
        if (inView != _inViewWindowSize || near != _nearWindowSize || far != _farWindowSize) {
            _inViewWindowSize = inView;
            _nearWindowSize = near;
            _farWindowSize = far;
            loadVisibleContent();
            loadDisplayedContent();
        }
    }

    /**
     * Updates the chunk indexes and reloads content when they change.
     */
    @Override
    public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
        boolean visibleChunksChanged = false;
        boolean focusedChunksChanged = false;

        int leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        // The focus chunk moves only as far as it must to stay inside the range. For example,
        // focus 2 with a new range of 3..4 becomes 3, while with a range of 1..3 it stays 2.
        if (leftChunkIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = leftChunkIndex;
            focusedChunksChanged = true;
        } else if (rightChunkIndex < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = rightChunkIndex;
            focusedChunksChanged = true;
        }

        int topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        int bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

        if (topChunkIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = topChunkIndex;
            focusedChunksChanged = true;
        } else if (bottomChunkIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = bottomChunkIndex;
            focusedChunksChanged = true;
        }

        // Changes to the visible range and to the focus chunk are tracked separately, and each
        // triggers its own load method.
        if (leftChunkIndex != _leftChunkIndex || rightChunkIndex != _rightChunkIndex || topChunkIndex != _topChunkIndex || bottomChunkIndex != _bottomChunkIndex) {
            visibleChunksChanged = true;
            _leftChunkIndex = leftChunkIndex;
            _rightChunkIndex = rightChunkIndex;
            _topChunkIndex = topChunkIndex;
            _bottomChunkIndex = bottomChunkIndex;
        }

        // Don't respond to scroll changes if not focused
        if (_lifecycleDelegate.isFocused()) {
            // The indexes above are updated even while unfocused, so they are current when focus
            // returns; only the loading is skipped.
            if (visibleChunksChanged) {
                loadVisibleContent();
            }
            if (focusedChunksChanged) {
                loadDisplayedContent();
            }
        }
    }

    private void loadVisibleContent() {
        if (_needsLoadContentOnLayout) {
            return;
        }

        // An in-view size below 1 means no child counts as on screen. The map is cleared without
        // sending onImmediateScreenExit.
        if (_inViewWindowSize < 1) {
            _visibleContent.clear();
            return;
        }

        final List<Overlay> overlaysInView = new ArrayList<Overlay>();

        // Place required overlays
        for (int i = _leftChunkIndex; i <= _rightChunkIndex; i++) {
            for (int j = _topChunkIndex; j <= _bottomChunkIndex; j++) {
                // Walks every chunk in the viewport's inclusive range and creates any missing
                // content. An overlay listed in several chunks is recorded only once.
                final Overlay[] chunkOverlays = _overlayChunkGrid[i][j];
                // Skip chunks without overlays
                if (chunkOverlays == null) {
                    continue;
                }
                createAndPlaceOverlays(chunkOverlays);
                for (int k = 0; k < chunkOverlays.length; k++) {
                    Overlay overlay = chunkOverlays[k];
                    // Only overlays that were actually created count. PDF, unsupported or
                    // unbounded overlays never enter _addedContent.
                    if (_addedContent.containsKey(overlay) && !overlaysInView.contains(overlay)) {
                        overlaysInView.add(overlay);
                    }
                }
            }
        }

        // Notify and forget overlays that are no longer visible
        for (final Overlay overlay : _visibleContent.keySet().toArray(new Overlay[_visibleContent.size()])) {
            // Overlays that have left the viewport are notified and dropped before new ones are
            // announced.
            if (!overlaysInView.contains(overlay)) {
                final IContent content = _visibleContent.get(overlay);
                if (content instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener)content).onImmediateScreenExit();
                }
                _visibleContent.remove(overlay);
            }
        }
        // Notify overlays that have just become visible and move them in view
        for (int i = 0; i < overlaysInView.size(); i++) {
            final Overlay overlay = overlaysInView.get(i);
            final IContent content = _visibleContent.get(overlay);
            // Only newly visible overlays get onImmediateScreenEnter. onInView is skipped if the
            // child is already in that state.
            if (content == null) {
                final IContent addedContent = _addedContent.get(overlay);
                if (addedContent instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) addedContent).onImmediateScreenEnter();
                }
                if (addedContent.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    addedContent.getLifecycleDelegate().onInView();
                }
                _visibleContent.put(overlay, addedContent);
            }
        }

    }

    /**
     * Loads the overlays within the in-view, near and far windows around the focus chunk, and unloads overlays outside of them
     */
    private void loadDisplayedContent() {
        if (_needsLoadContentOnLayout) {
            return;
        }

        // Built fresh on each pass and becomes _addedContent at the end, so anything not kept on
        // this pass is unloaded.
        final Map<Overlay, IContent> overlaysToKeep = new HashMap<Overlay, IContent>();

        // Loop through and add displays within grid area
        final int inViewRadius = _inViewWindowSize - 1;
        // Radii are cumulative distances from the focus chunk, where distance is the larger of the
        // column and row offsets. With sizes 1,1,1 the radii are 0,1,2: the focus chunk is in
        // view, its eight neighbours are near, and the next ring is far.
        final int nearRadius = inViewRadius + _nearWindowSize;
        final int farRadius = nearRadius + _farWindowSize;

        // The far window is clamped to the grid. For example, focus column 0 with a far radius of
        // 2 scans columns 0..2.
        final int iStart = Math.max(0, _horizontalFocusChunkIndex - farRadius);
        final int iStop = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farRadius);

        final int jStart = Math.max(0, _verticalFocusChunkIndex - farRadius);
        final int jStop = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farRadius);

        for (int i = iStart; i <= iStop; i++) {
            for (int j = jStart; j <= jStop; j++) {
                final Overlay[] chunkOverlays = _overlayChunkGrid[i][j];
                // Skip chunks without overlays
                if (chunkOverlays == null || chunkOverlays.length == 0) {
                    continue;
                }
                // Content is created for every band, not only for chunks in view.
                createAndPlaceOverlays(chunkOverlays);

                // Calculate distance
                final int dist = Math.max(Math.abs(_horizontalFocusChunkIndex - i), Math.abs(_verticalFocusChunkIndex - j));

                for (int k = 0; k < chunkOverlays.length; k++) {
                    final Overlay overlay = chunkOverlays[k];
                    final IContent content = _addedContent.get(overlay);

                    if (content == null) {
                        continue;
                    }

                    // Overlays the viewport shows are kept at any distance without a new lifecycle
                    // call, because loadVisibleContent has already put them in view.
                    if (_visibleContent.containsKey(overlay)) {
                        overlaysToKeep.put(overlay, content);
                    }
                    else if (dist <= inViewRadius) {
                        // An overlay found again in a later chunk keeps the band of the first
                        // chunk it was found in, in scan order, which is not necessarily the
                        // nearest chunk.
                        if (!overlaysToKeep.containsKey(overlay)) {
                            overlaysToKeep.put(overlay, content);
                            if (content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                content.getLifecycleDelegate().onInView();
                            }
                        }
                    }
                    else if (dist <= nearRadius) {
                        if (!overlaysToKeep.containsKey(overlay)) {
                            overlaysToKeep.put(overlay, content);
                            // Unlike onInView, onNear and onFar are sent on every pass for as long
                            // as the overlay stays in that band.
                            content.getLifecycleDelegate().onNear(LoadSubPriority.createNearScrollableFrameNestedOverlayPriority(dist,_inViewWindowSize));
                        }
                    }
                    else if (dist <= farRadius) {
                        if (!overlaysToKeep.containsKey(overlay)) {
                            overlaysToKeep.put(overlay, content);
                            content.getLifecycleDelegate().onFar(LoadSubPriority.createFarScrollableFrameNestedOverlayPriority(dist,_inViewWindowSize, _nearWindowSize));
                        }
                    }
                }
            }
        }

        // Remove all others
        for (final Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
            // Anything created but not kept is removed from the scroll view and unloaded.
            if (!overlaysToKeep.containsKey(overlay)) {
                removeAndUnloadOverlay(overlay);
            }
        }

        // Every entry in overlaysToKeep came from _addedContent, so this swap keeps every view
        // that is still attached.
        _addedContent = overlaysToKeep;
    }

    private void createAndPlaceOverlays(final Overlay[] overlays) {
        // Places a chunk's overlays from last to first, each inserted at the index of the one
        // after it, so array order becomes stacking order. For example, with [A,B] and 3 existing
        // children, B goes to index 3, then A is inserted at 3 and B moves to 4.
        int lastZIndex = -1;
        for (int i = overlays.length - 1; i >= 0; i--) {
            int zIndex = createAndPlaceOverlay(overlays[i], lastZIndex);
            if (zIndex != -1) {
                lastZIndex = zIndex;
            }
        }
    }

    /**
     * Create overlay if necessary. Place overlay at calculated location
     * @param overlay overlay to be placed
     * @return z index of the overlay's view, or -1 if it was not placed
     */
    private int createAndPlaceOverlay(final Overlay overlay, final int lastZIndex) {
        // Any index of -1 or more is accepted; -1 means append on top.
        if (lastZIndex < -1) {
            throw new IllegalArgumentException("Unsupported z level " + lastZIndex);
        }

        int zIndex = lastZIndex;

        if (_addedContent.containsKey(overlay)) {
            // Already created and placed
            final IContent content = _addedContent.get(overlay);
            // Reports the existing view's index so that the next, earlier overlay is placed below
            // it. The view itself is not moved.
            zIndex = _scrollView.getContentView().indexOfChild(content.getView());
        }
        else if (overlayContainsPdf(overlay)) {
            // Skip overlays containing PDF assets
            zIndex = -1;
        }
        // Create overlay
        else {
            // Create content
            final IContent content = _overlayFactory.contentForOverlay(_article, overlay, this, _orientation, _context);

            // A null from the factory and missing bounds both return -1, so the caller keeps its
            // previous index.
            if (content == null) {
                // Unsupported overlay
                zIndex = -1;
            }
            // Place content
            else {
                final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);

                if (overlayBounds == null) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, _orientation.toString());
                    zIndex = -1;
                }
                else {

                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(overlayBounds.width(),overlayBounds.height());

                    final View view = content.getView();

                    // Position relative to the scrollable bounds
                    params.leftMargin =  overlayBounds.left - _scrollableBounds.left;
                    // Margins put the overlay in scroll-content coordinates. For example, an
                    // overlay left of 1200 with a scrollable left of 200 gives a leftMargin of
                    // 1000.
                    params.topMargin = overlayBounds.top - _scrollableBounds.top;

                    view.setLayoutParams(params);
                    // No later sibling has been placed yet, so the new view goes on top of all
                    // current children.
                    if (zIndex == -1) {
                        zIndex = _scrollView.getContentView().getChildCount();
                    }
                    _scrollView.addView(view, zIndex);
                    _addedContent.put(overlay, content);
                    // Children added while the frame is focused are focused at once. Otherwise
                    // they receive focus through the frame's own onFocus.
                    if (_lifecycleDelegate.isFocused()) {
                        content.getLifecycleDelegate().onFocus();
                    }
                }
            }


        }

        return zIndex;
    }

    /**
     * Checks only the assets for the current orientation. Multi-state overlays recurse into every
     * state's children for that orientation, so a PDF anywhere in the tree excludes the whole
     * overlay.
     */
    private boolean overlayContainsPdf(final Overlay overlay) {
        if (overlay instanceof ImageOverlay) {
            if (_orientation == Orientation.LANDSCAPE) {
                if (((ImageOverlay)overlay).landscapeAsset instanceof PdfAsset) {
                    return true;
                }
            }
            else {
                if (((ImageOverlay)overlay).portraitAsset instanceof PdfAsset) {
                    return true;
                }
            }
        }
        else if (overlay instanceof ButtonOverlay) {
            final ButtonOverlay button = (ButtonOverlay) overlay;
            if (_orientation == Orientation.LANDSCAPE) {
                if (button.landscapeDisabledAsset instanceof PdfAsset
                        || button.landscapeDownAsset instanceof PdfAsset
                        || button.landscapeNormalAsset instanceof PdfAsset
                        || button.landscapeSelectedAsset instanceof PdfAsset) {
                    return true;
                }
            }
            else {
                if (button.portraitDisabledAsset instanceof PdfAsset
                        || button.portraitDownAsset instanceof PdfAsset
                        || button.portraitNormalAsset instanceof PdfAsset
                        || button.portraitSelectedAsset instanceof PdfAsset) {
                    return true;
                }
            }
        }
        else if (overlay instanceof MultiStateOverlay) {
            for (final MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values()) {
                if (_orientation == Orientation.LANDSCAPE) {
                    for (final Overlay childOverlay : state.landscapeChildren) {
                        if (overlayContainsPdf(childOverlay)) {
                            return true;
                        }
                    }
                }
                else {
                    for (final Overlay childOverlay : state.portraitChildren) {
                        if (overlayContainsPdf(childOverlay)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unloads and removes view of overlay if present
     */
    private void removeAndUnloadOverlay(final Overlay overlay) {
        // Does nothing for an overlay that was never added. Otherwise the view leaves the scroll
        // view first, then the content gets onExitFar, then playable content has its playback
        // reset.
        if (_addedContent.containsKey(overlay)) {
            _visibleContent.remove(overlay);
            final IContent content = _addedContent.remove(overlay);
            final View view = content.getView();
            _scrollView.removeView(view);
            content.getLifecycleDelegate().onExitFar();
            if (content instanceof IPlayableContent) {
                ((IPlayableContent)content).getPlayDelegate().reset();
            }
        }
    }

    // ****************************************
    // IOverlayDataStore
    // ****************************************

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Storing null removes the entry instead of keeping a null value.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Returns null for an overlay with no stored data, including after this frame has been
        // unfocused.
        return _overlayDataStore.get(overlay);
    }

    // ****************************************
    // IOverlayView
    // ****************************************

    @Override
    public void postInitialize() {}

    @Override
    public void resetToInitialState() {}

    // ****************************************
    // IContent
    // ****************************************

    @Override
    public View getView() {
        // The scroll view is this overlay's whole view, and child views are added into its content
        // view.
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

}
