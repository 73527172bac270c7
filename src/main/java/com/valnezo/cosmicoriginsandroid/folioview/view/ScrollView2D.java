/*
 * Scrolls and zooms a grid of chunk-sized content by moving and scaling one inner RelativeLayout,
 * never by scrolling the frame itself. The position lives in _scrollX and _scrollY in content
 * units. setScroll stores it, applyTransform turns it into a scale plus a translation of -scroll ×
 * scale, and listeners hear the rounded value. Swipes enter through GestureHandler: canScroll and
 * doScroll move the content within getScrollRange (plus any overscroll), then onFling and onUp
 * call settle. settle either snaps with animateTo or starts a free fling on the OverScroller, and
 * _animationStep feeds each frame back through setScroll. Pinches and double taps go through
 * setScalingFactor, which keeps the focus point in place and pins panning to the chunk that was in
 * the middle when the zoom began.
 */
package com.valnezo.cosmicoriginsandroid.folioview.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnDoubleTapListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.OnGestureListener;
import com.valnezo.cosmicoriginsandroid.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A view scrolling its content in two dimensions, driven by the folio view gestures. The content
 * is a grid of chunks (articles of a folio, pages of an article, frame-sized parts of a scrollable
 * frame); with snapping the view comes to rest on a chunk boundary in the snapping direction.
 * <p>
 * Children are added to an inner content view (a RelativeLayout), placed by their layout params
 * in content coordinates. The content is shown at the scaling factor: the anchor scale when not
 * zoomed, more while zoomed by a pinch. Scroll positions (for scrollToScaledPosition and for the
 * scroll listeners) are in content coordinates, so a folio scrolled to its third article of 1024
 * wide is at x = 2048 whatever its scale on screen. While zoomed, the view pans within the chunk
 * it was zoomed on and hands the rest of a swipe to the views around it.
 */
public class ScrollView2D extends FrameLayout implements HasOnGestureListener, HasOnDoubleTapListener,
        FolioViewGestureListener.HasOnScaleGestureListener {

    /**
     * Told of every change of the scroll position, in content coordinates.
     */
    public interface ScrollListener {
        /**
         * Called from setScroll only when the rounded position differs from the one last reported,
         * so sub-unit moves produce no call.
         */
        void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Told of every change of the scaling factor.
     */
    public interface ScaleListener {
        /**
         * Called after the new scale has been applied and the position adjusted; isFinalScale is
         * false for each intermediate step of a pinch.
         */
        void onScaleChanged(ScrollView2D view, float anchorScale, float scale, boolean isFinalScale);
    }

    /**
     * The directions in which the view comes to rest on chunk boundaries.
     */
    public enum SnappingType {
        NONE, HORIZONTAL_ONLY, VERTICAL_ONLY
    }

    /**
     * How far the content can be pulled past its edges; it springs back on release.
     */
    public enum OverscrollType {
        NONE, DISTANCE_HALF
    }

    /**
     * Parts of the viewport whose chunk index getChunkIndex gives. INNER_* is the chunk under the
     * middle of the viewport.
     */
    public enum ViewportRegion {
        LEFT, RIGHT, TOP, BOTTOM, INNER_HORIZONTAL, INNER_VERTICAL
    }

    /**
     * Tolerance (in content units) for chunk edges, so rounding never shows a neighbour chunk.
     */
    private static final float EDGE_TOLERANCE = 1.0f;

    /**
     * A fling slower than this (content units per second) snaps to the nearest chunk instead of the
     * next.
     */
    private static final float MINIMUM_SNAP_FLING_VELOCITY = 300.0f;

    /**
     * The length of every animateTo run, whether it moves one unit or several chunks.
     */
    private static final int SNAP_DURATION_MS = 300;

    /**
     * Zoom limit, as a multiple of the anchor scale; a double tap zooms to DOUBLE_TAP_ZOOM.
     */
    private static final float MAXIMUM_ZOOM = 4.0f;
    private static final float DOUBLE_TAP_ZOOM = 2.0f;

    /**
     * Read in the constructor right after injection, so injection has to come before the scroller
     * is created.
     */
    @Inject ScrollerFactory _scrollerFactory;

    /**
     * The only real child of this frame; the addView and removeView overrides below forward to it,
     * and applyTransform scales and shifts it.
     */
    private final RelativeLayout _contentView;
    private final OverScroller _scroller;
    /**
     * setScroll and setScalingFactor iterate over a copy of these lists, so a listener may add
     * listeners while it is being called.
     */
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private final List<ScaleListener> _scaleListeners = new ArrayList<ScaleListener>();

    private SnappingType _snappingType = SnappingType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    /**
     * Fractional, so the last chunk may be partial: 2.5 chunks of 1024 make content 2560 units
     * wide.
     */
    private float _horizontalChunks = 1.0f;
    private float _verticalChunks = 1.0f;

    // Scroll position in content coordinates, and the values last reported to the listeners
    private float _scrollX = 0.0f;
    private float _scrollY = 0.0f;
    /**
     * Both start at 0 to match the initial position, so the first report happens only after a real
     * move.
     */
    private int _reportedScrollX = 0;
    private int _reportedScrollY = 0;

    /**
     * After setScalingFactor, _scale always lies within [_anchorScale, _anchorScale ×
     * MAXIMUM_ZOOM]; isZoomed compares the two values.
     */
    private float _anchorScale = 1.0f;
    private float _scale = 1.0f;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    // The chunk a zoom started on; panning stays within it while zoomed
    private int _zoomChunkX = 0;
    /**
     * Captured only when a zoom starts from the anchor scale, so the chunk stays the same for a
     * whole pinch and any panning that follows.
     */
    private int _zoomChunkY = 0;

    /**
     * Set by doScroll when the content actually moved, and cleared in onDown and onUp; onFling
     * uses it to decide whether a fling belongs to this view.
     */
    private boolean _scrolledThisGesture = false;

    // Animation target in content coordinates; the scroller runs in scaled pixels
    private float _targetX = 0.0f;
    private float _targetY = 0.0f;
    /**
     * The scale at which the running scroller pass was planned. Dividing the scroller's pixel
     * positions by it gives content units again.
     */
    private float _animationScale = 1.0f;

    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            // The last frame goes to the exact target in content units, not to pixel ÷ scale, so
            // rounding cannot leave the view slightly off a chunk boundary.
            if (_scroller.computeScrollOffset() && !_scroller.isFinished()) {
                setScroll(_scroller.getCurrX() / _animationScale, _scroller.getCurrY() / _animationScale);
                // Schedules the next frame; stopAnimation removes this callback.
                postOnAnimation(this);
            } else {
                setScroll(_targetX, _targetY);
            }
        }
    };

    public ScrollView2D(Context context) {
        this(context, null);
    }

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Needs _scrollerFactory, which is null until the inject call above has run.
        _scroller = _scrollerFactory.createOverScroller(context);

        _contentView = new RelativeLayout(context);
        // With the pivot at the top-left corner, scaling and the translation -scroll × scale
        // combine simply: at scale 2 and scroll 100, the translation is -200, so content x 100
        // lands at view pixel 0.
        _contentView.setPivotX(0.0f);
        _contentView.setPivotY(0.0f);
        // Calls super.addView because this class's own addView would add the content view to
        // itself. The size stays 0×0 until setDimensionsOfScrollableContent sets it.
        super.addView(_contentView, -1, new FrameLayout.LayoutParams(0, 0));

        // Clipping keeps zoomed content inside the frame. setWillNotDraw(false) makes the frame
        // draw itself rather than only its children.
        setClipChildren(true);
        setWillNotDraw(false);
    }

    // ========================================================================
    // Content
    // ========================================================================

    /**
     * The view holding the scrolled children.
     */
    public ViewGroup getContentView() {
        return _contentView;
    }

    /**
     * Children go into the content view, so they move and scale with it. Their layout params are
     * those of a RelativeLayout, in content coordinates.
     */
    @Override
    public void addView(View child) {
        _contentView.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        _contentView.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        _contentView.addView(child, params);
    }

    @Override
    public void addView(View child, int width, int height) {
        _contentView.addView(child, width, height);
    }

    /**
     * Removal is forwarded too, since children live in the content view and not in this frame.
     */
    @Override
    public void removeView(View view) {
        _contentView.removeView(view);
    }

    /**
     * Sets the size of the content: numChunks chunks of the resolution in each direction (a
     * partial chunk at the end is allowed).
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int horizontalResolution, float horizontalNumChunks,
                                                 int verticalResolution, float verticalNumChunks) {
        // Leaves the current position unchanged; nothing here clamps it to the new size.
        _snappingType = snappingType;
        _chunkWidth = horizontalResolution;
        _chunkHeight = verticalResolution;
        _horizontalChunks = horizontalNumChunks;
        _verticalChunks = verticalNumChunks;

        // Sized in content units and rounded, for example 1024 × 2.5 → 2560. The screen scale
        // comes on top from applyTransform.
        _contentView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(getContentWidth()), Math.round(getContentHeight())));
        awakenScrollBars();
    }

    /**
     * Overscroll applies only horizontally; vertical moves are always held within the range.
     */
    public void setHorizontalOverscrollType(OverscrollType overscrollType) {
        _horizontalOverscrollType = overscrollType;
    }

    private float getContentWidth() {
        return _chunkWidth * _horizontalChunks;
    }

    private float getContentHeight() {
        return _chunkHeight * _verticalChunks;
    }

    /**
     * The viewport measured in content units: 1080 pixels at scale 2 cover 540 units.
     */
    private float getViewportWidth() {
        return getWidth() / _scale;
    }

    private float getViewportHeight() {
        return getHeight() / _scale;
    }

    /**
     * The part of the content on screen, in content coordinates.
     */
    public RectF getViewportRect() {
        return new RectF(_scrollX, _scrollY, _scrollX + getViewportWidth(), _scrollY + getViewportHeight());
    }

    // ========================================================================
    // Scrolling
    // ========================================================================

    public void addScrollListener(ScrollListener listener) {
        // A listener that is already registered is not added a second time.
        if (!_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    /**
     * Jumps to a position given in content coordinates (the view shows it at its scale), stopping
     * any animation.
     */
    public void scrollToScaledPosition(int x, int y) {
        // The position is not clamped; a value outside the content stays there until a gesture
        // settles it.
        stopAnimation();
        setScroll(x, y);
    }

    /**
     * Ends a running animation at its target.
     */
    public void finishAnimation() {
        // Does nothing when no animation is running. After a free fling, the target is the fling's
        // final position divided by the scale.
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
            removeCallbacks(_animationStep);
            setScroll(_targetX, _targetY);
        }
    }

    /**
     * The index of the chunk at the given part of the viewport, between 0 and the last chunk.
     */
    public int getChunkIndex(ViewportRegion region) {
        // LEFT and TOP add one unit so a position just short of a boundary still counts as the
        // next chunk: with width 1024, scrollX 2047.5 → 2048.5 → chunk 2. RIGHT and BOTTOM step
        // back one unit from the far edge, so an aligned view gives the same chunk: 2048 + 1023 →
        // chunk 2. The Math.max keeps the probe at least one unit in for very small viewports.
        int index;
        switch (region) {
            case LEFT:
                index = chunkAt(_scrollX + EDGE_TOLERANCE, _chunkWidth);
                break;
            case RIGHT:
                index = chunkAt(_scrollX + Math.max(EDGE_TOLERANCE, getViewportWidth() - EDGE_TOLERANCE), _chunkWidth);
                break;
            case INNER_HORIZONTAL:
                index = chunkAt(_scrollX + getViewportWidth() / 2, _chunkWidth);
                break;
            case TOP:
                index = chunkAt(_scrollY + EDGE_TOLERANCE, _chunkHeight);
                break;
            case BOTTOM:
                index = chunkAt(_scrollY + Math.max(EDGE_TOLERANCE, getViewportHeight() - EDGE_TOLERANCE), _chunkHeight);
                break;
            default:
                index = chunkAt(_scrollY + getViewportHeight() / 2, _chunkHeight);
                break;
        }

        boolean horizontal = (region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT || region == ViewportRegion.INNER_HORIZONTAL);
        // The chunk count is rounded up, so 2.5 chunks give a last index of 2. An empty content
        // still gives 0.
        int lastChunk = Math.max(0, (int) Math.ceil(horizontal ? _horizontalChunks : _verticalChunks) - 1);
        return Math.max(0, Math.min(index, lastChunk));
    }

    private static int chunkAt(float position, int chunkSize) {
        // floor makes overscrolled negative positions map to -1, which getChunkIndex then clamps
        // to 0. A chunk size of 0, before the dimensions are set, always gives 0.
        return (chunkSize > 0 ? (int) Math.floor(position / chunkSize) : 0);
    }

    private float getMaxScrollX() {
        // For example, content 2560 wide with a viewport of 1024 gives 1536. When the content is
        // smaller than the viewport, the result is 0 and the view cannot scroll.
        return Math.max(0.0f, getContentWidth() - getViewportWidth());
    }

    private float getMaxScrollY() {
        return Math.max(0.0f, getContentHeight() - getViewportHeight());
    }

    private boolean isZoomed() {
        return _scale > _anchorScale;
    }

    /**
     * Scroll range {minX, maxX, minY, maxY} without overscroll; while zoomed, only the zoomed chunk
     * in the snapping direction.
     */
    private float[] getScrollRange() {
        // While zoomed, the range covers only the zoomed chunk in the snapping direction: chunk 1
        // of width 1024 with a 512-unit viewport gives [1024, 1536]. The min and max calls keep
        // low ≤ high even when the chunk runs past the content or is narrower than the viewport.
        float[] range = {0.0f, getMaxScrollX(), 0.0f, getMaxScrollY()};
        if (isZoomed()) {
            if (_snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0) {
                range[0] = Math.min(range[1], _zoomChunkX * _chunkWidth);
                range[1] = Math.max(range[0], Math.min(range[1], (_zoomChunkX + 1) * _chunkWidth - getViewportWidth()));
            } else if (_snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0) {
                range[2] = Math.min(range[3], _zoomChunkY * _chunkHeight);
                range[3] = Math.max(range[2], Math.min(range[3], (_zoomChunkY + 1) * _chunkHeight - getViewportHeight()));
            }
        }
        return range;
    }

    private float getHorizontalOverscroll() {
        // For example, a 1024-unit viewport may be pulled 512 units past either horizontal edge.
        return (_horizontalOverscrollType == OverscrollType.DISTANCE_HALF ? getViewportWidth() / 2 : 0.0f);
    }

    /**
     * Moves the content and tells the listeners when the rounded position changed.
     */
    private void setScroll(float x, float y) {
        // Does no clamping; callers decide whether to limit the position. A move from 100.2 to
        // 100.4 rounds to the same value, so no listener is told.
        _scrollX = x;
        _scrollY = y;
        applyTransform();

        int newX = Math.round(x);
        int newY = Math.round(y);
        if (newX != _reportedScrollX || newY != _reportedScrollY) {
            int oldX = _reportedScrollX;
            int oldY = _reportedScrollY;
            _reportedScrollX = newX;
            _reportedScrollY = newY;
            awakenScrollBars();
            for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
                listener.onScrollChanged(this, newX, newY, oldX, oldY);
            }
        }
    }

    private void applyTransform() {
        _contentView.setScaleX(_scale);
        _contentView.setScaleY(_scale);
        // Keeps content point (_scrollX, _scrollY) at the view's top-left corner at any scale.
        _contentView.setTranslationX(-_scrollX * _scale);
        _contentView.setTranslationY(-_scrollY * _scale);
    }

    private void stopAnimation() {
        if (!_scroller.isFinished()) {
            // Forcing the scroller finished is not enough on its own: a pending _animationStep
            // would then see it finished and jump to the target. Removing the callback leaves the
            // content where it is.
            _scroller.forceFinished(true);
        }
        removeCallbacks(_animationStep);
    }

    private void animateTo(float x, float y) {
        stopAnimation();
        _targetX = x;
        _targetY = y;
        _animationScale = _scale;
        // The scroller counts in scaled pixels, so each frame moves by whole screen pixels. A
        // distance under half a pixel rounds to 0 and is set at once.
        int startX = Math.round(_scrollX * _scale);
        int startY = Math.round(_scrollY * _scale);
        int dx = Math.round(x * _scale) - startX;
        int dy = Math.round(y * _scale) - startY;
        if (dx == 0 && dy == 0) {
            setScroll(x, y);
        } else {
            _scroller.startScroll(startX, startY, dx, dy, SNAP_DURATION_MS);
            postOnAnimation(_animationStep);
        }
    }

    /**
     * Brings the view to rest: onto a chunk in the snapping direction (the next one in the fling's
     * direction, else the nearest), and back inside the content. Velocities are those of the
     * content in content units per second.
     */
    private void settle(float velocityX, float velocityY) {
        // The position is first clamped into the range, and then snapped if needed.
        float[] range = getScrollRange();
        float targetX = Math.max(range[0], Math.min(_scrollX, range[1]));
        float targetY = Math.max(range[2], Math.min(_scrollY, range[3]));

        if (!isZoomed() && _snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0) {
            // The snap is capped at the end of the content: with 2.5 chunks of 1024 and a
            // 1024-unit viewport, a snap to 2048 becomes 1536. snapTarget never goes below 0,
            // which is the lower bound when not zoomed.
            targetX = Math.min(snapTarget(_scrollX, _chunkWidth, velocityX), range[1]);
        } else if (!isZoomed() && _snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0) {
            targetY = Math.min(snapTarget(_scrollY, _chunkHeight, velocityY), range[3]);
        } else if (velocityX != 0 || velocityY != 0) {
            // Free fling within the range
            stopAnimation();
            _animationScale = _scale;
            _scroller.fling(Math.round(_scrollX * _scale), Math.round(_scrollY * _scale),
                    Math.round(velocityX * _scale), Math.round(velocityY * _scale),
                    Math.round(range[0] * _scale), Math.round(range[1] * _scale),
                    Math.round(range[2] * _scale), Math.round(range[3] * _scale));
            _targetX = _scroller.getFinalX() / _scale;
            _targetY = _scroller.getFinalY() / _scale;
            // If the view is pulled past its range, the fling is dropped and the content animates
            // back to the clamped position instead.
            if (_scrollX < range[0] || _scrollX > range[1] || _scrollY < range[2] || _scrollY > range[3]) {
                _scroller.forceFinished(true);
                animateTo(targetX, targetY);
            } else {
                postOnAnimation(_animationStep);
            }
            return;
        }
        animateTo(targetX, targetY);
    }

    /**
     * With chunk 1024 and position 1500 (1.46 chunks): velocity 500 → chunk 2 (2048), velocity
     * -500 → chunk 1 (1024), velocity 0 → round → chunk 1. Exactly on a boundary (1.0), a forward
     * fling goes to 2 and a backward one to 0.
     */
    private static float snapTarget(float position, int chunkSize, float velocity) {
        float chunk = position / chunkSize;
        int target;
        if (velocity > MINIMUM_SNAP_FLING_VELOCITY) {
            target = (int) Math.floor(chunk) + 1;
        } else if (velocity < -MINIMUM_SNAP_FLING_VELOCITY) {
            target = (int) Math.ceil(chunk) - 1;
        } else {
            target = Math.round(chunk);
        }
        return Math.max(0, target) * (float) chunkSize;
    }

    /**
     * True when the view is at rest: inside the content and, if snapping, on a chunk boundary.
     */
    private boolean isAtRest() {
        float[] range = getScrollRange();
        // Allows half a unit of slack, the same as isOnBoundary.
        if (_scrollX < range[0] - 0.5f || _scrollX > range[1] + 0.5f || _scrollY < range[2] - 0.5f || _scrollY > range[3] + 0.5f) {
            return false;
        }
        // The boundary check is skipped at the far end, because the end of a partial last chunk is
        // not a multiple of the chunk size.
        if (!isZoomed() && _snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0 && _scrollX < range[1] - 0.5f) {
            return isOnBoundary(_scrollX, _chunkWidth);
        }
        if (!isZoomed() && _snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0 && _scrollY < range[3] - 0.5f) {
            return isOnBoundary(_scrollY, _chunkHeight);
        }
        return true;
    }

    private static boolean isOnBoundary(float position, int chunkSize) {
        // For example, 2047.7 with chunk 1024 rounds to chunk 2, leaving an offset of -0.3, so it
        // counts as on the boundary.
        float offset = position - Math.round(position / chunkSize) * chunkSize;
        return Math.abs(offset) < 0.5f;
    }

    /**
     * Screen pixels per content unit: this view's scale times that of the views around it.
     */
    private float getScreenScale() {
        // Multiplies in only the ancestors' scaleX and uses the result for both axes. For example,
        // this view at 0.5 inside a parent at 2 gives one screen pixel per content unit.
        float scale = _scale;
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            scale *= ((View) parent).getScaleX();
        }
        return scale;
    }

    // ========================================================================
    // Scaling
    // ========================================================================

    public void addScaleListener(ScaleListener listener) {
        // A listener that is already registered is not added a second time.
        if (!_scaleListeners.contains(listener)) {
            _scaleListeners.add(listener);
        }
    }

    public void setScalingEnabled(boolean scalingEnabled) {
        _scalingEnabled = scalingEnabled;
    }

    public void setDoubletapEnabled(boolean doubletapEnabled) {
        _doubletapEnabled = doubletapEnabled;
    }

    public float getScalingFactor() {
        return _scale;
    }

    public float getAnchorScalingFactor() {
        return _anchorScale;
    }

    /**
     * Sets the scale of the content.
     *
     * @param anchorScale the scale when not zoomed
     * @param scalingFactor the scale to show, at least anchorScale
     * @param focus the point of the view (in its own pixels) that stays in place, null for the
     * top-left corner
     * @param isFinalScale false while a pinch is going on
     */
    public void setScalingFactor(float anchorScale, float scalingFactor, PointF focus, boolean isFinalScale) {
        float focusX = (focus != null ? focus.x : 0.0f);
        float focusY = (focus != null ? focus.y : 0.0f);

        if (!isZoomed()) {
            // Taken before the scale changes, so the chunk in the middle of the old viewport is
            // used.
            _zoomChunkX = getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
            _zoomChunkY = getChunkIndex(ViewportRegion.INNER_VERTICAL);
        }

        // The content point under the focus stays under it.
        float contentX = _scrollX + focusX / _scale;
        float contentY = _scrollY + focusY / _scale;

        _anchorScale = anchorScale;
        // Clamps the requested scale into [anchor, anchor × MAXIMUM_ZOOM]: with anchor 1, a
        // request of 5 becomes 4.
        _scale = Math.max(anchorScale, Math.min(scalingFactor, anchorScale * MAXIMUM_ZOOM));

        float[] range = getScrollRange();
        // Keeps the content point under the focus in place: scroll 0, focus 200 pixels, scale 1 →
        // 2 gives content point 200 and a new scroll of 200 - 100 = 100.
        float x = contentX - focusX / _scale;
        float y = contentY - focusY / _scale;
        // During a pinch at the anchor scale, the position is left unclamped so the content
        // follows the fingers freely; it is clamped once the pinch ends or while zoomed.
        if (isFinalScale || isZoomed()) {
            x = Math.max(range[0], Math.min(x, range[1]));
            y = Math.max(range[2], Math.min(y, range[3]));
        }
        stopAnimation();
        setScroll(x, y);

        for (ScaleListener listener : new ArrayList<ScaleListener>(_scaleListeners)) {
            listener.onScaleChanged(this, _anchorScale, _scale, isFinalScale);
        }

        // After a final scale back to the anchor, the view animates onto a chunk.
        if (isFinalScale && !isZoomed() && !isAtRest()) {
            settle(0.0f, 0.0f);
        }
    }

    /**
     * Returns to the anchor scale, on the chunk that was zoomed.
     */
    public void resetScale() {
        if (isZoomed()) {
            // The final call leaves the view at the anchor scale and starts a snap animation;
            // finishAnimation then puts the content at its target at once.
            setScalingFactor(_anchorScale, _anchorScale, null, true);
            finishAnimation();
        }
    }

    // ========================================================================
    // Scroll bars
    // ========================================================================

    @Override
    protected int computeHorizontalScrollRange() {
        // Scroll bar values are in screen pixels: content 2560 at scale 0.5 gives a range of 1280,
        // and the extent is the view's own size.
        return Math.round(getContentWidth() * _scale);
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return Math.round(_scrollX * _scale);
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.round(getContentHeight() * _scale);
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return Math.round(_scrollY * _scale);
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A running animation jumps to its target in content units instead of continuing with a
        // range computed for the old viewport.
        finishAnimation();
    }

    // ========================================================================
    // Gestures
    // ========================================================================

    @Override
    public OnGestureListener getOnGestureListener() {
        // Swipes are always handled; double taps need both flags, and pinches need scaling. When a
        // flag is off, null is returned instead of a listener.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return (_doubletapEnabled && _scalingEnabled ? _gestureListener : null);
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return (_scalingEnabled ? _gestureListener : null);
    }

    private final GestureHandler _gestureListener = new GestureHandler();

    /**
     * Takes its share of the swipes, flings and pinches handed out by the FolioViewGestureListener.
     */
    private class GestureHandler extends OnGestureListener.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Despite its name, onScale updates it each step to the clamped running scale, because the
         * detector's scale factor is relative to the previous event.
         */
        private float _scaleAtPinchStart = 1.0f;

        @Override
        public boolean onDown(MotionEvent e) {
            // A finger stops a running animation where it is.
            stopAnimation();
            // Also clears any scroll from a gesture that ended without onUp.
            _scrolledThisGesture = false;
            return false;
        }

        /**
         * The views inside may scroll only in directions in which this one is at rest.
         */
        @Override
        public Vector2D allowScroll(Vector2D translation) {
            // Example: with horizontal snapping and the content halfway between chunks, x is
            // zeroed and only vertical movement is passed on.
            float[] range = getScrollRange();
            boolean xAtRest = _scrollX >= range[0] - 0.5f && _scrollX <= range[1] + 0.5f;
            boolean yAtRest = _scrollY >= range[2] - 0.5f && _scrollY <= range[3] + 0.5f;
            if (!isZoomed() && _snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0 && _scrollX < range[1] - 0.5f) {
                xAtRest &= isOnBoundary(_scrollX, _chunkWidth);
            }
            if (!isZoomed() && _snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0 && _scrollY < range[3] - 0.5f) {
                yAtRest &= isOnBoundary(_scrollY, _chunkHeight);
            }
            return new Vector2D(xAtRest ? translation.x : 0, yAtRest ? translation.y : 0);
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D translation) {
            float screenScale = getScreenScale();
            float[] range = getScrollRange();
            float overscroll = getHorizontalOverscroll();

            // Finger pixels become content units through the full screen scale. Only horizontal
            // moves may go past the range, by the overscroll.
            float x = clampMove(_scrollX, translation.x / screenScale, range[0] - overscroll, range[1] + overscroll);
            float y = clampMove(_scrollY, translation.y / screenScale, range[2], range[3]);

            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(translation);
            // Converted back to pixels: at screen scale 2, a translation of 100 that can move only
            // 20 units consumes 40. null means this view takes none of it.
            descriptor.consumed = new Vector2D(
                    consumedPixels(translation.x, x - _scrollX, screenScale),
                    consumedPixels(translation.y, y - _scrollY, screenScale));
            return (descriptor.consumed.x == 0 && descriptor.consumed.y == 0 ? null : descriptor);
        }

        @Override
        public Vector2D doScroll(Vector2D consumed, Vector2D overflow, ScrollDescriptor reference) {
            float screenScale = getScreenScale();
            float[] range = getScrollRange();
            float overscroll = getHorizontalOverscroll();

            // Moves by the share it was granted rather than the full translation, and passes the
            // overflow on unchanged.
            float x = clampMove(_scrollX, consumed.x / screenScale, range[0] - overscroll, range[1] + overscroll);
            float y = clampMove(_scrollY, consumed.y / screenScale, range[2], range[3]);
            if (x != _scrollX || y != _scrollY) {
                _scrolledThisGesture = true;
                setScroll(x, y);
            }
            return overflow;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // If this view did not move in this gesture and is already at rest, the fling is left
            // for other views.
            if (!_scrolledThisGesture && isAtRest()) {
                return false;
            }
            float screenScale = getScreenScale();
            // The content moves against the finger.
            settle(-velocityX / screenScale, -velocityY / screenScale);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            boolean scrolled = _scrolledThisGesture;
            // An unfinished scroller means onFling has already started a fling or snap, which must
            // not be replaced.
            if (_scroller.isFinished() && !isAtRest()) {
                settle(0.0f, 0.0f);
            }
            _scrolledThisGesture = false;
            return scrolled;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!_doubletapEnabled || !_scalingEnabled) {
                return false;
            }
            if (isZoomed()) {
                resetScale();
            } else {
                int[] location = new int[2];
                getLocationOnScreen(location);
                // Raw screen coordinates minus this view's screen position, divided by the
                // ancestors' scale only, give this view's own pixels: under a parent at 0.5, a raw
                // offset of 100 is 200 view pixels.
                float screenScale = getScreenScale() / _scale;
                PointF focus = new PointF((e.getRawX() - location[0]) / screenScale, (e.getRawY() - location[1]) / screenScale);
                setScalingFactor(_anchorScale, _anchorScale * DOUBLE_TAP_ZOOM, focus, true);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!_scalingEnabled) {
                return false;
            }
            stopAnimation();
            _scaleAtPinchStart = _scale;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = _scaleAtPinchStart * detector.getScaleFactor();
            // Clamping the running value means a pinch back responds at once: anchor 1 at 4,
            // factor 1.1 → 4; then 0.9 → 3.6, not 3.96.
            _scaleAtPinchStart = Math.max(_anchorScale, Math.min(scale, _anchorScale * MAXIMUM_ZOOM));
            setScalingFactor(_anchorScale, _scaleAtPinchStart, focusInView(detector), false);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Repeats the current scale as final, so the position is clamped and the view settles
            // if it is back at the anchor scale.
            setScalingFactor(_anchorScale, _scale, focusInView(detector), true);
        }

        /**
         * The pinch focus in this view's pixels; the detector reports it in the coordinates of the
         * events, which are those of the folio root.
         */
        private PointF focusInView(ScaleGestureDetector detector) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            View root = getRootView();
            int[] rootLocation = new int[2];
            // Converts the focus, reported in root coordinates, into screen coordinates and then
            // into coordinates relative to this view, before removing the ancestors' scale.
            root.getLocationOnScreen(rootLocation);
            float screenScale = getScreenScale() / _scale;
            return new PointF((detector.getFocusX() + rootLocation[0] - location[0]) / screenScale,
                    (detector.getFocusY() + rootLocation[1] - location[1]) / screenScale);
        }
    }

    /**
     * The position after moving by delta, kept within [low, high]; a position already outside
     * may only move back toward the range.
     */
    private static float clampMove(float position, float delta, float low, float high) {
        // Example: at 1600 with high 1536, a delta of -20 gives 1580 (moving back is allowed),
        // while +20 leaves 1600 (moving further out is not).
        float target = position + delta;
        if (delta > 0) {
            return Math.max(position, Math.min(target, high));
        } else if (delta < 0) {
            return Math.min(position, Math.max(target, low));
        }
        return position;
    }

    /**
     * The pixels of the translation a content move took; the whole translation when the move was
     * not cut short.
     */
    private static int consumedPixels(int translation, float contentMove, float screenScale) {
        // One pixel of slack covers rounding: a translation of 101 with a move of 50.4 units at
        // scale 2 rounds to 101 or 100 and returns 101. A zero move has sign 0, so it consumes 0.
        int pixels = Math.round(contentMove * screenScale);
        if (Math.abs(pixels) >= Math.abs(translation) - 1 && Math.signum(pixels) == Math.signum(translation)) {
            return translation;
        }
        return pixels;
    }
}
