/*
 * Builds a row around an ArticleInfoView and, on each setArticle, checks whether the row's article
 * is the one in focus in the folio held by the injected view model. Injection runs in the
 * constructor, so the view model is there before setArticle is called. The highlight is only as
 * current as the last setArticle call, so rows have to be rebound, for instance through the
 * adapter's getView, after the focus changes.
 */
package com.valnezo.cosmicoriginsandroid.folioview.toc;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.folioview.view.ArticleInfoView;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;

import javax.inject.Inject;

/**
 * One row of the table of contents: an article's information. The article being read is
 * highlighted.
 */
public class TocListItemView extends FrameLayout
{
	private static final int CURRENT_ARTICLE_COLOR = 0x220077FF;

	@Inject FolioViewModel _viewModel;

	private final ArticleInfoView _infoView;
	private Article _article = null;

	public TocListItemView(final Context context)
	{
		super(context);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

		_infoView = new ArticleInfoView(context);
		addView(_infoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setArticle(final Article article)
	{
		_article = article;
		_infoView.setArticle(article);

		final Folio folio = _viewModel.getCurrentFolio();
		// An article is current when its index in the folio equals the folio's focus index; a null
		// folio or a null article is never current.
		final boolean isCurrent = (folio != null && article != null
				&& folio.getArticles().indexOf(article) == folio.getScrollPosition().getFocusIndex());
		// Selected state is set along with the color, so state-dependent drawables on the row can
		// follow it too.
		setSelected(isCurrent);
		setBackgroundColor(isCurrent ? CURRENT_ARTICLE_COLOR : Color.TRANSPARENT);
	}

	public Article getArticle()
	{
		return _article;
	}
}
