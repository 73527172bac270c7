/*
 * Builds four stacked text views in the constructor and fills them from the article in
 * updateTexts. It listens to the article's changed signal only while attached to a window:
 * setArticle moves the subscription when attached, onAttachedToWindow adds it and refreshes the
 * texts, and onDetachedFromWindow removes it. Each change dispatch is posted to the UI thread
 * through ThreadUtils before the texts are rewritten.
 */
package com.valnezo.cosmicoriginsandroid.folioview.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Shows an article's kicker, title, author and description, and follows their changes (an
 * article's own manifest may give them after it is shown). An empty value hides its line.
 */
public class ArticleInfoView extends LinearLayout {

    @Inject ThreadUtils _threadUtils;

    private final TextView _kickerView;
    private final TextView _titleView;
    private final TextView _authorView;
    private final TextView _descriptionView;

    private Article _article = null;
    /**
     * Tells setArticle whether to move the signal subscription; false from construction until the
     * first attach.
     */
    private boolean _attached = false;

    /**
     * Article changes may come from the parse thread, so the texts are updated on the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            // Every dispatch rereads the whole article, whichever properties changed.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTexts();
                }
            });
        }
    };

    public ArticleInfoView(Context context) {
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        setOrientation(VERTICAL);
        // 16dp of padding converted to pixels: on a screen of density 2 it is 32 px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        setPadding(padding, padding, padding, padding);

        int textColor = getResources().getColor(R.color.text_default);
        int lightColor = getResources().getColor(R.color.text_light_grey);
        // The order of these calls sets the order of the lines, top to bottom: kicker, title,
        // author, description.
        _kickerView = addTextView(context, 14, lightColor, Typeface.NORMAL);
        _titleView = addTextView(context, 22, textColor, Typeface.BOLD);
        _authorView = addTextView(context, 14, lightColor, Typeface.ITALIC);
        _descriptionView = addTextView(context, 16, textColor, Typeface.NORMAL);
    }

    private TextView addTextView(Context context, int textSizeSp, int color, int style) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.DEFAULT, style);
        addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * @param article the article shown, or null for none
     */
    public void setArticle(Article article) {
        // The old article's handler is removed before switching, so the view never listens to two
        // articles; while detached there is nothing to remove.
        if (_attached && _article != null) {
            _article.getChangedSignal().remove(_articleChangedHandler);
        }
        _article = article;
        if (_attached && _article != null) {
            _article.getChangedSignal().add(_articleChangedHandler);
        }
        // The texts update at once, attached or not.
        updateTexts();
    }

    private void updateTexts() {
        setText(_kickerView, _article != null ? _article.getKicker() : null);
        // Without a title the article id is shown instead.
        setText(_titleView, _article != null ? (_article.getTitle() != null ? _article.getTitle() : _article.getId()) : null);
        setText(_authorView, _article != null ? _article.getAuthor() : null);
        setText(_descriptionView, _article != null ? _article.getDescription() : null);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null and empty text both hide the line with GONE, so it takes no space.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _attached = true;
        // Attaching again subscribes again and refreshes the texts, picking up changes made while
        // the view was detached.
        if (_article != null) {
            _article.getChangedSignal().add(_articleChangedHandler);
            updateTexts();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the handler added in onAttachedToWindow, and clearing the flag stops setArticle
        // from subscribing while detached.
        _attached = false;
        if (_article != null) {
            _article.getChangedSignal().remove(_articleChangedHandler);
        }
        super.onDetachedFromWindow();
    }
}
