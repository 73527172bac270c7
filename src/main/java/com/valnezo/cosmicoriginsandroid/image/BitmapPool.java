package com.valnezo.cosmicoriginsandroid.image;

import android.graphics.Bitmap;

import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a passive bitmap cache with no authority to allocate or release resources on its own.
 * Instead, it will reveal a matching bitmap only if it is asked for one and one is available.
 */
class BitmapPool
{
	static final int DEFAULT_MAX_MEMORY_USAGE = 1024 * 1024 * 32; // 32 MB

	/**
	 * Newest bitmaps sit at index 0, and trimCache keeps entries from the front, so recently
	 * returned bitmaps survive trimming.
	 */
	private List<Bitmap> _bitmaps = new ArrayList<Bitmap>();
	private int _maxMemoryUsage = DEFAULT_MAX_MEMORY_USAGE;

	/**
	 * Get a bitmap from the pool with the given Dimension, if it exists.
	 * 
	 * @param dimension The Dimension dimensions
	 * @return a bitmap with the given dimension, or null if none is found
	 */
	public synchronized Bitmap getBitmap(final Dimension dimension)
	{
		return getBitmap(dimension.width, dimension.height);
	}

	/**
	 * Gets a bitmap from the pool with exactly the given width and height.
	 * 
	 * @param width the width
	 * @param height the height
	 * @return null if no match was found in the pool
	 */
	public synchronized Bitmap getBitmap(final int width, final int height)
	{
		if (width > BitmapFactory.MAX_BITMAP_SIZE || height > BitmapFactory.MAX_BITMAP_SIZE)
		{
			throw new IllegalArgumentException("width and height must be less than " + BitmapFactory.MAX_BITMAP_SIZE);
		}

		// Takes the first exact size match. Removing it means the same bitmap is never handed out
		// twice.
		for (Iterator<Bitmap> it = _bitmaps.iterator(); it.hasNext();)
		{
			final Bitmap bm = it.next();
			if (bm.getWidth() == width && bm.getHeight() == height)
			{
				it.remove();
				return bm;
			}
		}

		return null;
	}

	/**
	 * Returns a bitmap to the pool after clearing it.
	 * 
	 * @param bitmap the bitmap to recycle
	 * @return true if the bitmap was returned
	 * @throws IllegalArgumentException if the bitmap is not mutable
	 */
	public synchronized boolean returnBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options)
	{
		boolean isAdded = false;
		// Only unsampled bitmaps that come with options are pooled. Otherwise this returns false
		// and RefCountedBitmap recycles the bitmap itself.
		if (bitmap != null && options != null && options.inSampleSize == 1)
		{
			if (!bitmap.isMutable())
			{
				throw new IllegalArgumentException("Bitmap must be mutable!");
			}

			// Cleared to transparent so the next user does not see the previous image.
			bitmap.eraseColor(0);
			_bitmaps.add(0, bitmap);
			isAdded = true;
			// If the new bitmap alone exceeds the limit, trimming recycles it, but this still
			// returns true, so the caller must not recycle it again.
			trimCache();
		}

		return isAdded;
	}

	/**
	 * Drains the cache, recycling the bitmaps and discarding references to them We then promptly ask the GC to collect,
	 * and trust it to do so.
	 */
	public synchronized void drain()
	{
		for (Iterator<Bitmap> it = _bitmaps.iterator(); it.hasNext();)
		{
			it.next().recycle();
			it.remove();
		}

		// Only a hint to the runtime. Collection is not guaranteed.
		System.gc();
	}

	/**
	 * Adjusts the total max number of bytes this cache will retain to be less than or equal to the given value.
	 * 
	 * @param maxMemoryUsage maximum amount of memory, in bytes, retained by the pool
	 */
	synchronized void setMaxMemoryUsage(int maxMemoryUsage)
	{
		// Lowering the limit trims at once, recycling bitmaps that no longer fit.
		_maxMemoryUsage = maxMemoryUsage;
		trimCache();
	}

	/**
	 * @return probable number of bytes this object is retaining
	 */
	synchronized long getRetainedByteCount()
	{
		long result = 0;
		for (Bitmap bm : _bitmaps)
		{
			// Summed as a long so that many large bitmaps cannot overflow the total.
			result += bm.getByteCount();
		}
		return result;
	}

	private synchronized void trimCache()
	{
		// trim the fat
		int currentMemoryUsage = 0;
		for (Iterator<Bitmap> it = _bitmaps.iterator(); it.hasNext();)
		{
			Bitmap bitmap = it.next();
			int byteCount = bitmap.getByteCount();
			// A greedy pass from newest to oldest. A bitmap that does not fit is dropped, while
			// later smaller ones may still be kept. With 32 MB, two 2048x2048 ARGB_8888 bitmaps
			// (16 MB each) fit exactly.
			if (currentMemoryUsage + byteCount <= _maxMemoryUsage)
			{
				currentMemoryUsage += byteCount;
			}
			else
			{
				bitmap.recycle();
				it.remove();
			}
		}
	}
}
