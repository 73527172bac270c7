package com.valnezo.cosmicoriginsandroid.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.folioview.view.ArticleView;
import com.valnezo.cosmicoriginsandroid.folioview.view.FolioView;
import com.valnezo.cosmicoriginsandroid.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * ViewFactory.java
 * <br/>
 * Factory class used to create Views.
 *
 */
@Singleton
public class ViewFactory {

    /**
     * Construct an instance of ViewFactory.
     */
    @Inject
    public ViewFactory(){ /* A No-op constructor */ }


    /**
     * Create an instance of ScrollView2D.
     *
     * @param context           The context under which the view will be inflated.
     */
    public ScrollView2D createScrollView(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // The cast holds only while the root of view_scrollview2d is a ScrollView2D. With a null
        // root, the layout's root layout_ attributes are not applied.
        return (ScrollView2D) inflater.inflate(R.layout.view_scrollview2d, null);
    }


    public ArticleView createArticleView(Context context){
        // Article and folio views are constructed in code, not inflated from a layout.
        return new ArticleView(context);
    }


    public FolioView createFolioView(Context context){
        return new FolioView(context);
    }


}
