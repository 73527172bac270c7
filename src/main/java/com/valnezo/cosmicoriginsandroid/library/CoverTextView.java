/*
 * Text view that reads a font name and three colors from styled attributes once at construction.
 * Callers then switch the text among those colors through the three setters without touching
 * resources again.
 */
package com.valnezo.cosmicoriginsandroid.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.R;

public class CoverTextView extends TextView {
    private int _highlightColor;
    private int _darkColor;
    private int _defaultColor;

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        Resources resources = context.getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
        // attribute indices: 0 typeface, 1 default color, 2 highlight color, 3 dark color
        String typefaceName = typedArray.getString(0);
        if (null == typefaceName) {
            typefaceName = "Roboto-Regular";
        }

        // The font is loaded from the app's assets as fonts/<name>.ttf; with no typeface
        // attribute, fonts/Roboto-Regular.ttf is used.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName + ".ttf");
        if (typeface != null)
            setTypeface(typeface);

        // Each color attribute is read as a resource id, with a fallback resource when unset, and
        // resolved to a color value here so the setters need no lookup.
        _defaultColor = resources.getColor(typedArray.getResourceId(1, R.color.text_default));
        _highlightColor = resources.getColor(typedArray.getResourceId(2, android.R.color.holo_blue_bright));
        _darkColor = resources.getColor(typedArray.getResourceId(3, R.color.text_light_grey));

        setDefaultColor();

        // The typed array goes back to the pool only after all four reads; it must not be read
        // after this.
        typedArray.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        setTextColor(_darkColor);
    }
}
