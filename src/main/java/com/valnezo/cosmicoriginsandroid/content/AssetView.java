/*
 * Draws the renderer's latest bitmap scaled to fill the view. A bitmap placed in the base class's
 * posted slot is swapped in on the UI thread inside onDraw, and the bitmap drawn before is
 * released. The area the bitmap was drawn into is recorded in _canvasBitmapRect.
 */
package com.valnezo.cosmicoriginsandroid.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;

/**
 * Shows one asset (a page or a raster image overlay), stretched over the whole view.
 */
public class AssetView extends AbstractBitmapView
{
    private final Rect _destination = new Rect();
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AssetView(Context context, AbstractRenderer renderer, Asset asset, LoadPriority.ContentType contentType)
    {
        super(context, renderer, contentType);

        // Rejected here, before asset.size is read below.
        if (asset == null)
        {
            throw new IllegalArgumentException("Asset is null");
        }
        _renderer.setContentDeclaredSize(asset.size);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        // A newly posted bitmap replaces the drawn one here, on the UI thread.
        if (_postedBitmap != null)
        {
            if (_canvasBitmap != null)
            {
                // Released because this view held its reference; the posted bitmap's reference now
                // passes to _canvasBitmap.
                _canvasBitmap.release();
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null)
        {
            _destination.set(0, 0, getWidth(), getHeight());
            _canvasBitmapRect.set(_destination);
            // A null source rect takes the whole bitmap, stretched to the view size and smoothed
            // by the paint's filter flag.
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _destination, _paint);
        }
    }
}
