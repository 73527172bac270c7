package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.valnezo.cosmicoriginsandroid.content.AbstractBitmapView;
import com.valnezo.cosmicoriginsandroid.content.AbstractRenderer;
import com.valnezo.cosmicoriginsandroid.content.LoadPriority;
import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.HorizontalJustification;
import com.valnezo.cosmicoriginsandroid.foliomodel.ImageOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.RasterAsset;
import com.valnezo.cosmicoriginsandroid.foliomodel.ScalingBehavior;
import com.valnezo.cosmicoriginsandroid.foliomodel.VerticalJustification;
import com.valnezo.cosmicoriginsandroid.image.PdfBitmap;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

/**
 * The View class for rendering image Overlays.
 *
 */
public class ImageOverlayView extends AbstractBitmapView implements IOverlayView {

	/**
	 * The full dimensions of the screen.
	 */
	private Rect _screenRect = new Rect();

	/**
	 * The current crop box.
	 */
	private Rect _cropBox = new Rect();

	/**
	 * The four bands and their paint are allocated once and reused on every draw, so onDraw
	 * allocates nothing.
	 */
	private final Background _background = new Background();
	private final Article _article;
	private final ImageOverlay _overlay;
	private final Asset _asset;
	private final Dimension _overlayDimensions;

	/**
	 * Creates a new instance of the ImageOverlayView class.
	 */
	public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset, Orientation activeOrientation, AbstractRenderer folioViewRenderer) {
		super(context, folioViewRenderer, LoadPriority.ContentType.OVERLAY);

		if (article == null) {
			throw new IllegalArgumentException("Article is null");
		}

		if (overlay == null) {
			throw new IllegalArgumentException("Overlay is null");
		}

		if (asset == null) {
			throw new IllegalArgumentException("Asset is null");
		}

		// The crop box is built from asset.size, so a missing size is rejected up front.
		if (asset.size == null) {
			throw new IllegalArgumentException("Asset size is null");
		}

		_article = article;
		_overlay = overlay;
		_asset = asset;

		// Any orientation other than PORTRAIT uses landscape bounds. This rect is only a start
		// value until onSizeChanged supplies the real size.
		if (activeOrientation == Orientation.PORTRAIT) {
			_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
		} else {
			_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
		}

		if (_asset instanceof RasterAsset) {
			// For raster assets, the crop box comes from the overlay's asset for the active orientation
			if (activeOrientation == Orientation.PORTRAIT) {
				// For raster assets the passed asset only picks this branch; the crop box comes
				// from the overlay's asset for the orientation, while _asset keeps the one passed
				// in.
				asset = overlay.portraitAsset;
			} else {
				asset = overlay.landscapeAsset;
			}

			if (asset.size == null) {
				throw new IllegalArgumentException("pdfAsset size is null");
			}

			_cropBox.set(0, 0, asset.size.width, asset.size.height);
		} else {
			// Otherwise the crop box comes from the given asset itself
			_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
		}

		// Pass the scaling info on to the renderer
		_renderer.setScalingBehavior(_overlay.scalingBehavior);
		_renderer.setContentDeclaredSize(_overlayDimensions);
	}

	/**
	 * Handles changes in layout.
	 */
	@Override
	public synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

		// Synchronized with onDraw so a draw never sees a half-updated rect.
		_screenRect.set(0, 0, width, height);
	}

	/**
	 * Draws the content of this view to the specified Canvas object.
	 */
	@Override
	public synchronized void onDraw(Canvas canvas) {

		// If a new bitmap is waiting to render and the UI thread is ready see if we can process it
		if (_postedBitmap != null) {
			// remove the old reference now that all other state is set
			if (_canvasBitmap != null) {
				// Release the old bitmap before taking the posted one, so only one is held at a
				// time.
				_canvasBitmap.release();
				_canvasBitmap = null;
			}

			// Update the canvas bitmap and null out our local member variable
			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		// The rect must be current before the background bands are computed around it.
		updateCanvasRect();

		// Paint the regions outside the bitmap with the DisplayOverlayBackgroundColor
		paintBackgroundColor(canvas, _canvasBitmapRect, _overlay.backgroundColor);

		if ((_canvasBitmap != null) && (_canvasBitmap.getBitmap() != null)) {
			// Finally render the bitmap to the page
			canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
		} else {
			// With no bitmap, fill only the target rect; without the clip, drawColor would fill
			// the whole canvas.
			canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
			canvas.drawColor(_overlay.pdfBackgroundColor);
		}
	}

	/**
	 * Paints the area surrounding the canvas bitmap using the given background color.
	 */
	private void paintBackgroundColor(Canvas canvas, Rect bitmapRect, int backgroundColor) {

		// Regions not covered by the bitmapRect need to be painted with the DisplayOverlayBackgroundColor
		_background.above.set(0, 0, canvas.getWidth(), bitmapRect.top);
		_background.bottom.set(0, bitmapRect.bottom, canvas.getWidth(), canvas.getHeight());
		// Left and right bands span only the bitmap's rows so they do not overlap above and
		// bottom. Canvas 800x600 with rect (100,50,700,550) gives left 0–100 and right 700–800,
		// both over rows 50–550.
		_background.left.set(0, bitmapRect.top, bitmapRect.left, bitmapRect.bottom);
		_background.right.set(bitmapRect.right, bitmapRect.top, canvas.getWidth(), bitmapRect.bottom);
		_background.paint.setColor(backgroundColor);

		// Paint such regions if they have a non-empty area
		if (!_background.above.isEmpty()) canvas.drawRect(_background.above, _background.paint);
		if (!_background.left.isEmpty()) canvas.drawRect(_background.left, _background.paint);
		if (!_background.right.isEmpty()) canvas.drawRect(_background.right, _background.paint);
		if (!_background.bottom.isEmpty()) canvas.drawRect(_background.bottom, _background.paint);
	}

	/**
	 * Updates the destination rectangle into which the bitmap will be rendered based on the bitmap size and the available screen size.
	 */
	private void updateCanvasRect() {

		Rect pdfCropBox = null;
		float horizontalScaleFactor;
		float verticalScaleFactor;

		if ((_canvasBitmap instanceof PdfBitmap) && (_canvasBitmap.getBitmap() != null)) {
			pdfCropBox = ((PdfBitmap) _canvasBitmap).getCropBox();
		}

		// A non-empty PDF crop box replaces the one from the constructor and stays in effect for
		// later draws.
		if (pdfCropBox != null && !pdfCropBox.isEmpty()) {
			_cropBox.set(pdfCropBox);
		}

		// If the image is already the proper size, honor the user's scaling behavior choice
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.width == _cropBox.width() && _overlayDimensions.height == _cropBox.height()) {
			_canvasBitmapRect.set(_screenRect);
		} else // Otherwise, enforce the user's scaling behavior choice

		{
			// Scale the image to fill the available space
			if (!_cropBox.isEmpty()) {
				horizontalScaleFactor = (float) _screenRect.width() / _cropBox.width();
				verticalScaleFactor = (float) _screenRect.height() / _cropBox.height();
			} else {
				// An empty crop box would divide by zero, so it is drawn unscaled.
				horizontalScaleFactor = 1.0f;
				verticalScaleFactor = 1.0f;
			}

			// Isomorphic scaling uses one factor for both axes; anything other than anisomorphic uses the base class's _scalingFactor
			if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC) {
				// We want to scale isomorphically and must scale the image uniformly
				horizontalScaleFactor = Math.min(horizontalScaleFactor, verticalScaleFactor);
				// The smaller factor keeps the whole image visible. Screen 1000x500 with crop
				// 500x500 gives factors 2 and 1, so 500x500 centered at left 250.
				verticalScaleFactor = horizontalScaleFactor;
			} else if (_overlay.scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
				// Behaviors other than isomorphic and anisomorphic use the base class factor on
				// both axes.
				horizontalScaleFactor = _scalingFactor;
				verticalScaleFactor = _scalingFactor;
			}

			// Scale the crop box, clamped to the screen size.
			int previewWidth = Math.min(Math.round(horizontalScaleFactor * _cropBox.width()), _screenRect.width());
			int previewHeight = Math.min(Math.round(verticalScaleFactor * _cropBox.height()), _screenRect.height());

			// Update top position based on vertical justification value
			int top;

			if (_overlay.verticalJustification == VerticalJustification.TOP) {
				top = 0;
			} else if (_overlay.verticalJustification == VerticalJustification.BOTTOM) {
				top = _screenRect.height() - previewHeight;
			} else // Center is default.

			{
				top = (_screenRect.height() - previewHeight) / 2;
			}

			// Update left position based on horizontal justification value
			int left;

			if (_overlay.horizontalJustification == HorizontalJustification.LEFT) {
				left = 0;
			} else if (_overlay.horizontalJustification == HorizontalJustification.RIGHT) {
				left = _screenRect.width() - previewWidth;
			} else // Center is default.

			{
				left = (_screenRect.width() - previewWidth) / 2;
			}

			_canvasBitmapRect.set(left, top, left + previewWidth, top + previewHeight);
		}
	}

	/**
	 * Implements IOverlayView.getData.
	 */
	@Override
	public ImageOverlay getData() {
		return _overlay;
	}

	/**
	 * Implements IOverlayView.getArticle.
	 */
	@Override
	public Article getArticle() {
		return _article;
	}

	/**
	 * Stub implementation that does nothing.
	 */
	@Override
	public void resetToInitialState() {
	}

	/**
	 * Stub implementation that does nothing.
	 */
	@Override
	public void postInitialize() {
	}

	/**
	 * Holds the four regions around the bitmap and the paint used to fill them.
	 */
	private class Background {

		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		public final Paint paint = new Paint();
	}

}
