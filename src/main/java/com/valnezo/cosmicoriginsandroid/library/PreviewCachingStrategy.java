/*
 * Keeps two windows of list rows around the visible rows and hands their folios to the preview
 * provider, one window for memory caching and one for disk caching. Scroll callbacks drive
 * updateCachingWindows, which computes each window with calculatePredictionWindow and flattens
 * every row's folio list. Layout changes reset both recorded positions so the next update
 * recomputes both. The memory window moves whenever the first visible row changes.
 */
package com.valnezo.cosmicoriginsandroid.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * A strategy to preload covers into cache.
 *
 * The folios of the visible rows plus 8 rows in each direction are cached in memory;
 * the folios of the visible rows plus 500 rows in each direction are cached on disk.
 * The on-disk window is only moved once the list has scrolled at least 250 rows.
 */
public class PreviewCachingStrategy extends DataSetObserver implements AbsListView.OnScrollListener, View.OnLayoutChangeListener {

    final static int NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION = 8;
    final static int NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION = 500;
    final static int DISK_UPDATE_THRESHOLD = 250;

    private final CoverGridView _view;
    private final FolioPreviewProvider _previewProvider;
    /**
     * The first visible row at the last memory update; -1 means none yet or reset, which forces an
     * update.
     */
    private int _lastMemoryUpdatePosition = -1;
    /**
     * Same for the disk window; -1 also bypasses the threshold test.
     */
    private int _lastDiskUpdatePosition = -1;

    public PreviewCachingStrategy(CoverGridView view,
                           FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
        // Marks portrait as the orientation the provider prefetches at high priority.
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = view;
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list, or one with no visible rows, leaves both windows and recorded positions
        // unchanged.
        if (visibleItemCount <= 0 || totalItemCount <= 0) {
            return;
        }

        // Adjust in-mem caching window
        if (_lastMemoryUpdatePosition != firstVisibleItem) {
            int[] inMemoryPrefetchWindow = calculatePredictionWindow(firstVisibleItem, visibleItemCount, totalItemCount, NUM_ROWS_TO_CACHE_IN_MEMORY_IN_EACH_DIRECTION);
            int topRow = inMemoryPrefetchWindow[0];
            int bottomRow = inMemoryPrefetchWindow[1];
            // Each adapter item is one row, a list of folios, and null rows are skipped. Example:
            // first row 10, four visible and 100 rows give memory rows 2 to 21.
            List<Folio> memoryCacheFolioList = new ArrayList<>(bottomRow - topRow + 1);
            for (int i = topRow; i <= bottomRow; i++) {
                List<Folio> folios = (List<Folio>) _view.getItemAtPosition(i);
                if (null != folios) {
                    memoryCacheFolioList.addAll(folios);
                }
            }
            _previewProvider.setFoliosToCacheInMemory(memoryCacheFolioList);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", topRow, bottomRow);
            _lastMemoryUpdatePosition = firstVisibleItem;
        }

        // Adjust disk caching window
        if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= DISK_UPDATE_THRESHOLD) {
            int[] diskPrefetchWindow = calculatePredictionWindow(firstVisibleItem, visibleItemCount, totalItemCount, NUM_ROWS_TO_CACHE_ON_DISK_IN_EACH_DIRECTION);
            int topRow = diskPrefetchWindow[0];
            int bottomRow = diskPrefetchWindow[1];
            List<Folio> diskCacheFolioList = new ArrayList<>(bottomRow - topRow + 1);
            for (int i = topRow; i <= bottomRow; i++) {
                List<Folio> folios = (List<Folio>) _view.getItemAtPosition(i);
                if (null != folios) {
                    diskCacheFolioList.addAll(folios);
                }
            }
            _previewProvider.setFoliosToCacheOnDisk(diskCacheFolioList);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", topRow, bottomRow);
            _lastDiskUpdatePosition = firstVisibleItem;
        }

    }

    /**
     * Spans numRowOffset rows above the first visible row and below the last one, clamped to 0 and
     * to the last row index; both ends are inclusive.
     */
    private int[] calculatePredictionWindow(int firstVisibleItem, int visibleItemCount, int totalItemCount, int numRowOffset) {
        int topRow = Math.max(0, firstVisibleItem - numRowOffset);
        // The outer max keeps the bottom at 0 if totalItemCount is 0.
        int bottomRow = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + numRowOffset));
        return new int[]{topRow, bottomRow};
    }

    private void invalidateCurrentCachingWindow() {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The inclusive count of visible rows; with none visible, last is -1 and this gives 0.
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
        if (visibleItemCount > 0) {
            // Clears both positions so both windows are recomputed even when the first visible row
            // has not changed.
            invalidateCurrentCachingWindow();
            // The adapter must be set, since its count is read here.
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
        }
    }
}
