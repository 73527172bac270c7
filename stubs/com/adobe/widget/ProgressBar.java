/*
 * Stand-in for com.adobe.widget.ProgressBar, a progress widget from an outside widget library that
 * is not available here. This replacement is the platform's own spinning progress bar, which already
 * covers what the app uses (setIndeterminate, setVisibility) and can be inflated from layouts.
 */
package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context)
    {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
