/*
 * Lists the current folio's articles. When one is tapped, it moves navigation to that article and
 * closes the hosting activity. onCreate injects the fields from the application graph and takes
 * the folio from FolioViewModel. onCreateView depends on that order and finishes the activity when
 * no folio was set.
 */
package com.valnezo.cosmicoriginsandroid.folioview.toc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;

import javax.inject.Inject;

public class TocFragment extends Fragment
{
	public final static String FOLIO_BUNDLE_KEY = "folio"; //$NON-NLS-1$

	@Inject FolioViewModel _viewModel;
	@Inject NavigationController _navController;
	@Inject FolioViewUtils _folioViewUtils;

	/**
	 * Captured once in onCreate, so a later change to the view model's current folio is not seen
	 * by this fragment.
	 */
	private Folio _folio;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainApplication)getActivity().getApplication()).getApplicationGraph().inject(this);
		_folio = _viewModel.getCurrentFolio();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// With no current folio, the hosting activity is finished and no view is returned, so the
		// fragment shows nothing.
		if (_folio == null) {
			getActivity().finish();
			return null;
		}

		final View rootView = inflater.inflate(R.layout.view_toc, container, false);

		// add in case folio article titles
		final ListView articleList = (ListView)rootView.findViewById(R.id.toc_listview);
		articleList.setAdapter(new TocListAdapter(getActivity(), _folio.getArticles()));
		articleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is cast to TocListItemView to read its article; any other row
				// type would throw ClassCastException.
				final Article selectedArticle = ((TocListItemView)view).getArticle();
				final LayoutType layoutMode = _folioViewUtils.getCurrentArticleLayoutPolicy(selectedArticle, null);

				// scroll first, then close
				if (layoutMode == LayoutType.HORIZONTAL) {
					// Only for a horizontal layout is the article's position set to its FIRST
					// boundary before the folio moves to it. Other layouts leave the article
					// position unchanged.
					_navController.setArticlePosition(selectedArticle.getId(), NavigationController.ArticleBoundary.FIRST);
				}
				_navController.setFolioPosition(selectedArticle);

				// Once the user makes a selection, dismiss the table of contents
				getActivity().finish();
			}
		});
		// Gives accessibility services the table-of-contents label for the whole view.
		rootView.setContentDescription(getResources().getString(R.string.toc_label));
		return rootView;
	}
}
