package com.valnezo.cosmicoriginsandroid.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory
{
	/**
	 * Upper bound for the width and height of bitmaps decoded from files. Larger files are
	 * downsampled by a power of two until they fit. BitmapPool also rejects requested heights
	 * above this value.
	 */
	public static final int MAX_BITMAP_SIZE = 2048;

	/**
	 * Set by field injection after the no-arg constructor runs. decodeFile needs it, so a factory
	 * built directly with the BitmapPool constructor has no FileUtils unless it is injected
	 * separately.
	 */
	@Inject
	FileUtils _fileUtils;

	private final BitmapPool _bitmapPool;

	/**
	 * Creates a BitmapFactory that uses a {@link BitmapPool} with default settings.
	 */
	@Inject
	public BitmapFactory()
	{
		// This is the constructor that Dagger calls through BitmapFactory$$InjectAdapter.get().
		this(new BitmapPool());
	}

	/**
	 * Creates a BitmapFactory with the given cache pool.
	 * 
	 * @param bitmapPool
	 *            the pool used to reuse bitmaps
	 */
	public BitmapFactory(final BitmapPool bitmapPool)
	{
		_bitmapPool = bitmapPool;
	}

	/**
	 * See
	 * {@link android.graphics.BitmapFactory#decodeFile(String, android.graphics.BitmapFactory.Options)} .
	 */
	public RefCountedBitmap decodeFile(final String pathName)
	{
		// The normalized path is used for both the bounds pass and the real decode, so both read
		// the same file.
		final String normalizedPath = _fileUtils.normalizeUnicodeInFilePath(pathName);
		final Dimension originalDimension = getDimensions(normalizedPath);

		// For 5000x3000, the larger side gives ceil(5000/2048)=3, rounded up to the power of two
		// 4. The decode is then 1250x750.
		final int inSampleSize = getMinimumInSampleSize(originalDimension);
		final Dimension contentDimensions = getScaledDimensions(
				originalDimension,
				inSampleSize);

		// Asks the pool for a bitmap exactly the size of the sampled content. When none matches,
		// inBitmap is null and the decoder allocates a new one.
		final android.graphics.BitmapFactory.Options options = createOptionsToRecycle(
				_bitmapPool.getBitmap(contentDimensions),
				inSampleSize);

		final Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(normalizedPath, options);
		// Returns null when decoding fails. The options go with the bitmap because release() uses
		// their inSampleSize to decide whether the bitmap may return to the pool.
		return (bitmap != null ? new RefCountedBitmap(bitmap, options, _bitmapPool) : null);
	}

	/**
	 * See
	 * {@link android.graphics.BitmapFactory#decodeByteArray(byte[], int, int, android.graphics.BitmapFactory.Options)}
	 * .
	 */
	public RefCountedBitmap decodeByteArray(final byte[] data, final int offset, final int length)
	{
		// Decodes at full size (sample 1). The pool lookup throws IllegalArgumentException for
		// images wider or taller than MAX_BITMAP_SIZE.
		final android.graphics.BitmapFactory.Options options =
				createOptionsToRecycle(getPooledBitmap(
						data,
						offset,
						length), 1);

		final Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
		return (bitmap != null ? new RefCountedBitmap(bitmap, options, _bitmapPool) : null);
	}

	/**
	 * See
	 * {@link android.graphics.BitmapFactory#decodeResource(Resources, int, android.graphics.BitmapFactory.Options)}
	 * .
	 */
	public RefCountedBitmap decodeResource(final Resources res, final int id)
	{
		// Decodes at full size (sample 1), like decodeByteArray, with the same height limit on the
		// pool lookup.
		final android.graphics.BitmapFactory.Options options =
				createOptionsToRecycle(getPooledBitmap(
						res,
						id), 1);

		final Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(res, id, options);
		return (bitmap != null ? new RefCountedBitmap(bitmap, options, _bitmapPool) : null);
	}

	/**
	 * Get minimum in sample size required to obtain a bitmap with content dimension within reasonable bounds.
	 * 
	 * @param content The original content dimensions.
	 * @return an int of the minimum size
	 */
	public int getMinimumInSampleSize(final Dimension content)
	{
		// Returns 1 when both sides are at most MAX_BITMAP_SIZE. Otherwise the larger side's ratio
		// is rounded up to a power of two, e.g. 4096x100 gives ratio 2 and sample 2, and 5000x3000
		// gives ratio 3 and sample 4.
		return (content.width > MAX_BITMAP_SIZE || content.height > MAX_BITMAP_SIZE ?
				(int) Math.pow(
						2,
						(int) Math.ceil(Math.log(content.width > content.height ? (int) Math.ceil(content.width
								/ (double) MAX_BITMAP_SIZE) : (int) Math.ceil(content.height / (double) MAX_BITMAP_SIZE))
								/ Math.log(2))) : 1);
	}

	/**
	 * Get the scaled dimensions for the given inSampleSize and original content dimensions.
	 * 
	 * @param content The original content dimensions.
	 * @param inSampleSize The value to scale by.
	 * @return the scaled content dimensions.
	 */
	public Dimension getScaledDimensions(final Dimension content, final int inSampleSize)
	{
		// Zero would divide by zero below, and negative values have no meaning as a sample size.
		if (inSampleSize < 1)
		{
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}

		// Integer division truncates, e.g. 3001/4 = 750.
		return (inSampleSize == 1 ? content : new Dimension(
				content.width / inSampleSize,
				content.height / inSampleSize));
	}

	/**
	 * Creates a new scaled RefCountedBitmap, or returns the source if it already has the desired size.
	 * 
	 * @param source the RefCountedBitmap to scale
	 * @param newWidth the new width
	 * @param newHeight the new height
	 * @return a RefCountedBitmap of the desired size
	 */
	public RefCountedBitmap createScaledBitmap(RefCountedBitmap source, final int newWidth, final int newHeight)
	{
		// When the size already matches, the source object itself is returned and its reference
		// count is unchanged. When scaling happens, the source is not released and the caller
		// still owns it.
		RefCountedBitmap result = source;
		final Bitmap sourceBitmap = source.getBitmap();

		final int width = sourceBitmap.getWidth();
		final int height = sourceBitmap.getHeight();

		if (newWidth != width || newHeight != height)
		{
			Bitmap scaledBitmap = _bitmapPool.getBitmap(newWidth, newHeight);
			if (scaledBitmap == null)
			{
				scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			// Bilinear filtering smooths the result when the bitmap is scaled up or down.
			paint.setFilterBitmap(true);
			canvas.setBitmap(scaledBitmap);
			// A null source rectangle draws the whole source, stretched to fill the target
			// rectangle.
			canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, newWidth, newHeight), paint);
			// The options are null, so BitmapPool.returnBitmap refuses this bitmap and release()
			// recycles it instead of pooling it.
			result = new RefCountedBitmap(scaledBitmap, null, _bitmapPool);
		}

		return result;
	}

	/**
	 * Ask the factory to release all retained resources.
	 */
	public void releaseResources()
	{
		// Only bitmaps sitting in the pool are recycled. Bitmaps still held through
		// RefCountedBitmap are untouched.
		_bitmapPool.drain();
	}

	// =================================================================================================================
	// Private functions
	// =================================================================================================================

	private Bitmap getPooledBitmap(final byte[] data, final int offset, final int length)
	{
		final Dimension dimension = getDimensions(data, offset, length);
		return _bitmapPool.getBitmap(dimension);
	}

	private Bitmap getPooledBitmap(final Resources res, final int id)
	{
		final Dimension dimension = getDimensions(res, id);
		return _bitmapPool.getBitmap(dimension);
	}

	private Dimension getDimensions(final String pathName)
	{
		final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// Only outWidth and outHeight are filled in and no pixel memory is allocated. On a decode
		// error Android sets them to -1, and then no pooled bitmap matches.
		options.inJustDecodeBounds = true;

		android.graphics.BitmapFactory.decodeFile(pathName, options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	private Dimension getDimensions(final byte[] data, final int offset, final int length)
	{
		final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	private Dimension getDimensions(final Resources res, final int id)
	{
		final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		android.graphics.BitmapFactory.decodeResource(res, id, options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	private android.graphics.BitmapFactory.Options createOptionsToRecycle(final Bitmap inBitmap, final int inSampleSize)
	{
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// The decoder reuses this bitmap's memory when it is non-null.
		options.inBitmap = inBitmap;
		options.inSampleSize = inSampleSize;
		// Mutable output is required for later reuse, because BitmapPool.returnBitmap throws on
		// immutable bitmaps.
		options.inMutable = true;

		return options;
	}
}
