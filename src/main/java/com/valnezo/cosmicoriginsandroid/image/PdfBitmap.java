package com.valnezo.cosmicoriginsandroid.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A {@link RefCountedBitmap} that is decoded from a PDF file.  In addition
 * to the regular reference counting, decoded data, this bitmap also accepts
 * and tracks PDF-specific information like the crop box.
 */
public class PdfBitmap extends RefCountedBitmap
{
	/**
	 * Guarded by this object's lock, like the accessors below.
	 */
	private Rect _cropBox = null;


	public PdfBitmap(Bitmap bitmap)
	{
		// With no options and no pool, the final release() always recycles the bitmap.
		super(bitmap, null, null);
	}

	public synchronized void setCropBox(Rect cropBox)
	{
		_cropBox = cropBox;
	}

	public synchronized Rect getCropBox()
	{
		return _cropBox;
	}
}
