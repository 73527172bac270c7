/*
 * Immutable description of one page-bitmap render: the constructor sets every field once and the
 * getters only read them back, so a request never changes after it is built.
 */
package com.valnezo.cosmicoriginsandroid.pdf;

import android.graphics.Rect;

/**
 * One request for a page bitmap: the page drawn at pageWidth x pageHeight pixels, cut to region
 * (in those pixels; null for the whole page), on a transparent background or on white. The token
 * comes back with the answer.
 */
public class PdfPageBitmapRequest
{
    private final int _token;
    private final int _pageIndex;
    private final int _pageWidth;
    private final int _pageHeight;
    /**
     * The Rect is kept as given, not copied, so changing it after construction changes what
     * getRegion returns.
     */
    private final Rect _region;
    private final boolean _transparent;

    /**
     * No argument is checked; zero or negative sizes and any pageIndex are stored as passed.
     */
    public PdfPageBitmapRequest(int token, int pageIndex, int pageWidth, int pageHeight, Rect region, boolean transparent)
    {
        _token = token;
        _pageIndex = pageIndex;
        _pageWidth = pageWidth;
        _pageHeight = pageHeight;
        _region = region;
        _transparent = transparent;
    }

    public int getToken()
    {
        return _token;
    }

    public int getPageIndex()
    {
        return _pageIndex;
    }

    public int getPageWidth()
    {
        return _pageWidth;
    }

    public int getPageHeight()
    {
        return _pageHeight;
    }

    public Rect getRegion()
    {
        return _region;
    }

    public boolean isTransparent()
    {
        return _transparent;
    }
}
