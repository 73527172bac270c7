/*
 * Adapts the folio's article list for a list view, one TocListItemView per row, reusing rows the
 * list hands back. The list is held, not copied, so its size and order are read at each call, and
 * item ids are simply positions.
 */
package com.valnezo.cosmicoriginsandroid.folioview.toc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valnezo.cosmicoriginsandroid.model.Article;

import java.util.List;

/**
 * Lists every article of the folio, in folio order, each row a TocListItemView.
 */
public class TocListAdapter extends BaseAdapter
{
	private final Context _context;
	private final List<Article> _articles;

	public TocListAdapter(final Context context, final List<Article> articles)
	{
		_context = context;
		_articles = articles;
	}

	@Override
	public int getCount()
	{
		return _articles.size();
	}

	@Override
	public Article getItem(final int position)
	{
		return _articles.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		// A recycled view of any other type is not reused; setArticle also recomputes the row's
		// highlight.
		final TocListItemView itemView = (convertView instanceof TocListItemView) ? (TocListItemView)convertView : new TocListItemView(_context);
		itemView.setArticle(getItem(position));
		return itemView;
	}
}
