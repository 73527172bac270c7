/*
 * Builds the folio view's controllers and back-stack manager, creating a new instance on every
 * call. Most methods only pass their arguments to a constructor. The injected fields are set after
 * the no-argument constructor runs, and only createBackStackManager reads them.
 */
package com.valnezo.cosmicoriginsandroid.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory
{
	/**
	 * Stays empty because dependencies arrive by field injection after construction, not as
	 * constructor arguments.
	 */
	@Inject public ViewControllerFactory() {
	}

	/** The folio view utils. */
	@Inject
	FolioViewUtils _folioViewUtils;
	/** The signal factory. */
	@Inject
	SignalFactory _signalFactory;

	public ArticleViewController createArticleController(Article article, int index, Context context,
	                                                     int distanceFromFocus, boolean isVisible, float folioScale) {
		return new ArticleViewController(article, index, context, distanceFromFocus, isVisible, folioScale);
	}

	public ArticleContentViewController createArticleContentController(Article article, ArticleDescriptor descriptor,
	                                                                   Context context, int pageIndex,
	                                                                   boolean isVertical, float anchorScale) {
		return new ArticleContentViewController(article, descriptor, context, pageIndex, isVertical,
				anchorScale);
	}

	public ArticleContentViewController createArticleContentController(Article article, Context context,
	                                                                   int pageIndex, boolean isVertical, float anchorScale) {
		// Works like the other overload but passes a null descriptor to the controller.
		return new ArticleContentViewController(article, null, context, pageIndex, isVertical, anchorScale);
	}

	public FolioViewController createFolioController(Folio folio, Context context) {
		return new FolioViewController(folio, context);
	}

	public FolioBackStackManager createBackStackManager(Folio folio) {
		// Passes on the injected signal factory and utils, which are null if this factory was
		// constructed without member injection.
		return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
	}

	public HudViewController createHudViewController(Activity activity, Folio folio) {
		HudViewController controller = new HudViewController(activity);
		// Initialisation runs before returning, so callers receive a controller already bound to
		// the folio.
		controller.initWithFolio(folio);
		return controller;
	}
}
