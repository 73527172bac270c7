/*
 * Arranges one row of inflated CoverView children. onMeasure splits the width evenly into columns,
 * tells each child and the preview provider that cover width, and sizes the row to the tallest
 * child plus the vertical spacing. onLayout then places the children left to right using the width
 * saved by the last measure, so it depends on measure having run first.
 */
package com.valnezo.cosmicoriginsandroid.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewProvider;
import com.valnezo.cosmicoriginsandroid.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that represents a row of covers.
 */
public class CoverGroup extends ViewGroup {

    private final int _horizontalSpacing;
    private final int _verticalSpacing;
    private final int _paddingLeft;
    private final int _paddingRight;
    private int _numColumns;
    private List<CoverView> _coverViews;
    private FolioPreviewProvider _previewProvider;
    /**
     * Last width sent to the preview provider; the provider is updated only when the computed
     * width differs. Because it starts at zero, a first measure that yields zero sends nothing.
     */
    private Dimension _coverDimension = new Dimension(0, 0);
    private int _coverWidth = 0;

    /**
     * Creates a new cover group with the specified parameters.
     *
     * @param context           the context.
     * @param numColumns        the number of columns.
     * @param horizontalSpacing the horizontal spacing between covers.
     * @param verticalSpacing   the vertical spacing below covers.
     * @param priorityGenerator the preview priority generator.
     * @param previewProvider   the preview provider.
     */
    public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, FolioPreviewProvider previewProvider) {
        super(context);
        _numColumns = numColumns;
        _coverViews = new ArrayList<>(_numColumns);
        _previewProvider = previewProvider;

        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;
        // Side padding equals the horizontal spacing, so the gap at each edge matches the gap
        // between covers.
        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;

        for (int i = 0; i < numColumns; i++) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CoverView coverView = (CoverView) layoutInflater.inflate(R.layout.view_cover, null);
            coverView.setLoadPriorityGenerator(priorityGenerator);
            _coverViews.add(coverView);
            addView(coverView);
        }
    }

    public CoverView getCoverView(int columnIndex) {
        return _coverViews.get(columnIndex);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public int getCoverWidth() {
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int xpos = _paddingLeft;
        for (int column = 0; column < _numColumns; column++) {
            CoverView coverView = getCoverView(column);
            // Covers are bottom-aligned: each ends _verticalSpacing above the row's bottom, so a
            // shorter cover sits lower and the tallest one starts at the top.
            coverView.layout(xpos, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing, xpos + coverView.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing);
            // Advances by the computed cover width rather than the child's own measure; the two
            // agree because each child is measured with exactly that width.
            xpos += _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080, spacing 20 and three columns give (1080 - 40 - 20 - 20) / 3 = 333;
        // integer division leaves any remainder as extra space at the right edge.
        int coverWidth = (measuredWidth - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;
        _coverWidth = coverWidth;
        if (_coverDimension.width != coverWidth) {
            _coverDimension = new Dimension(coverWidth, _coverDimension.height);
            _previewProvider.setPortraitWidthToCache(coverWidth);
        }

        int maxCoverViewHeight = 0;

        for (int column = 0; column < _numColumns; column++) {
            // calculate the max cover height
            CoverView coverView = getCoverView(column);
            coverView.setCoverWidth(coverWidth);

            // Clears the child's measure cache so measure runs again even when the spec equals the
            // previous one, letting the new cover width take effect.
            coverView.forceLayout();
            coverView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            if (coverView.getMeasuredHeight() > maxCoverViewHeight)
                maxCoverViewHeight = coverView.getMeasuredHeight();
        }

        int measuredHeight = _verticalSpacing + maxCoverViewHeight;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
