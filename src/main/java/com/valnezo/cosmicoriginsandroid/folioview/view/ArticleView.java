/*
 * The information view is created on the first showArticleInfo call and reused after that.
 * setContentView removes it for good and swaps any earlier content view for the new one, or for
 * none when passed null. FrameLayout draws later children on top, so an information view added
 * after content sits above it.
 */
package com.valnezo.cosmicoriginsandroid.folioview.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.model.Article;

/**
 * The view of one article in the folio, a page wide and high. It shows the article's title and
 * description until its pages are ready, then the view holding the pages.
 */
public class ArticleView extends FrameLayout {

    private ArticleInfoView _infoView = null;
    private View _contentView = null;

    public ArticleView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Shows the article's information in place of its pages.
     */
    public void showArticleInfo(Article article) {
        if (_infoView == null) {
            _infoView = new ArticleInfoView(getContext());
            addView(_infoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        _infoView.setArticle(article);
    }

    /**
     * Shows the view holding the article's pages, in place of its information.
     */
    public void setContentView(View contentView) {
        if (_infoView != null) {
            removeView(_infoView);
            // Also drops the information view's reference to the article and empties its texts.
            _infoView.setArticle(null);
            _infoView = null;
        }
        if (_contentView != null) {
            removeView(_contentView);
        }
        _contentView = contentView;
        if (contentView != null) {
            addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public View getContentView() {
        return _contentView;
    }
}
