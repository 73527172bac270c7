package com.valnezo.cosmicoriginsandroid.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory that creates scrollers for use in the app.
 *
 */
@Singleton
public class ScrollerFactory {

    /**
     * Create an initialized instance of the ScrollerFactory.
     *
     */
    @Inject
    public ScrollerFactory(){ }


    /**
     * Create an OverScroller for use in scrolling operations in an app.
     *
     * @param context       A Context used to create the overscroller.
     */
    public OverScroller createOverScroller(Context context){
        // Each call builds a new OverScroller, so scrolling state is never shared between callers.
        return new OverScroller(context);
    }


}
