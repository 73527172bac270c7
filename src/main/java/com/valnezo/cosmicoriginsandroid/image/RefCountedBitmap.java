package com.valnezo.cosmicoriginsandroid.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * Keep track of how many things are using the bitmap, so that we know for sure, when
 * it is safe to recycle the bitmap.
 * 
 * Note: New instances initially have a reference count of 1; i.e. retained by the thread that created them.
 * When they are no longer needed, calls to {@link #release()} will return them back to the {@link BitmapPool},
 * if one was given, or recycle them.
 */
public class RefCountedBitmap
{
	private Bitmap _bitmap;
	/**
	 * Starts at 1 for the creator, so the creator must call release() once and must not call
	 * retain() first.
	 */
	private int _referenceCount = 1;

	private final Options _options; // recycle options for the bitmap
	private final BitmapPool _pool; // an optional bitmap pool for managing cached bitmap resources

	private Rect _viewport = null;
	private float _scalingFactor = 1;

	/**
	 * Constructor. Bitmap manages the reference count.
	 * 
	 * @param bitmap The backing Bitmap instance.
	 * @param options The Options instance that was used to obtain the bitmap
	 */
	public RefCountedBitmap(Bitmap bitmap, Options options, BitmapPool pool)
	{
		if (bitmap == null)
		{
			throw new NullPointerException("Must pass in a non-null bitmap!");
		}

		_bitmap = bitmap;
		_options = options;
		_pool = pool;
	}

	/**
	 * Constructor. Bitmap manages the reference count.
	 * 
	 * @param bitmap The backing Bitmap instance.
	 */
	public RefCountedBitmap(Bitmap bitmap)
	{
		this(bitmap, null, null);
	}

	/**
	 * Get the backing Bitmap instance.
	 */
	public synchronized Bitmap getBitmap()
	{
		return _bitmap;
	}

	/**
	 * Increments the bitmap's reference count by one, thereby playing nice with multiple consumer threads.
	 * 
	 * For correctness, consumers must call the following method inside the same synchronized block that they access
	 * the bitmap, and before they return it.
	 */
	public synchronized void retain()
	{
		_referenceCount++;
	}

	/**
	 * Decrement the bitmap's reference count by one.
	 * 
	 * @throws IllegalStateException if the reference count is already 0 when this is called
	 */
	public synchronized void release()
	{
		// Stops an extra release() from dropping the count below zero.
		if (_referenceCount == 0)
		{
			throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
		}

		_referenceCount--;

		if (_referenceCount == 0)
		{
			// The pool declines bitmaps that are sampled or have no options. Those, and bitmaps
			// with no pool, are recycled here.
			if (_pool == null || !_pool.returnBitmap(_bitmap, _options))
			{
				_bitmap.recycle();
			}

			// getBitmap() returns null after the final release.
			_bitmap = null;
		}
	}

	public void setViewport(Rect viewport)
	{
		_viewport = viewport;
	}

	public Rect getViewport()
	{
		return _viewport;
	}

	public void setScalingFactor(float factor)
	{
		_scalingFactor = factor;
	}

	public float getScalingFactor()
	{
		return _scalingFactor;
	}
}
