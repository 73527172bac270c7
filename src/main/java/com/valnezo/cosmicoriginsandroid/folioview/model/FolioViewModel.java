package com.valnezo.cosmicoriginsandroid.folioview.model;

import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.VideoOverlay;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@SuppressWarnings("unused")
@Singleton
public class FolioViewModel
{
	private static final boolean ENABLE_ROTATION = false;

	private OverlayBindingActionService _bindingService;
	/**
	 * Volatile so a folio set on one thread is seen by readers on others. setCurrentFolio takes
	 * only the map's lock, to clear the map.
	 */
	private volatile Folio _currentFolio = null;
	/**
	 * getOverlay, removeOverlay and setCurrentFolio synchronize on this map itself.
	 */
	private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
	
	// Allows only one full-screen video overlay at a time
	private VideoOverlayViewModel _fullscreenVideoOverlay = null;


	@Inject
	public FolioViewModel(OverlayBindingActionService bindingService) {
		_bindingService = bindingService;
	}
	
	/**
	 * Set the case folio as the folio to be shown and interacted with.
	 * 
	 * @param folio CaseFolio object
	 */
	public void setCurrentFolio(final Folio folio) {
		// The binding service is updated on every call, even when the same folio is passed again.
		_bindingService.setCurrentFolio(folio);

		// remove signal listeners if there is an existing folio
		if (_currentFolio != null && _currentFolio != folio) {
			_currentFolio.getScrollPositionChangedSignal().removeAll();
			for (Article article : _currentFolio.getArticles()) {
				article.getScrollPositionChangedSignal().removeAll();
			}
			synchronized (_currentOverlays) {
				_currentOverlays.clear();
			}
		}
		_currentFolio = folio;
	}

	/**
	 * Retrieve the case folio which is currently being shown and interacted
	 * with. Returns null if no case folio is currently active.
	 * 
	 * @return CaseFolio object of the folio which is currently being shown by
	 *         the app, or null if the app is not currently showing a folio
	 */
	public Folio getCurrentFolio() {
		return _currentFolio;
	}

	public ContentViewModel<?> getOverlay(final Overlay key) {
		ContentViewModel<?> model;
		synchronized (_currentOverlays) {
			// The model is created on first request and cached, so repeated calls for one overlay
			// return the same instance with its seek time and play state.
			model = _currentOverlays.get(key);
			if (model == null) {
				// Non-video overlays get null and nothing is cached for them.
				if (key instanceof VideoOverlay) {
					final VideoOverlayViewModel videoModel;
					videoModel = new VideoOverlayViewModel((VideoOverlay)key);
					_currentOverlays.put(key, videoModel);
					model = videoModel;
				}
				else {
					// only video overlays have view models
					model = null;
				}
			}
		}
		return model;
	}

	public void removeOverlay(final Overlay key) {
		synchronized (_currentOverlays) {
			_currentOverlays.remove(key);
		}
	}

	/**
	 * Holds at most one model. A new value replaces the old without touching it, and null clears
	 * it.
	 */
	public void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideo) {
		_fullscreenVideoOverlay = fullscreenVideo;
	}

	public VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}

	/**
	 * Call only after setCurrentFolio has been given a non-null folio.
	 */
	public SupportedOrientations getOrientationToRequest() {
		//  Take orientation data from the current folio, and request necessary orientation
		SupportedOrientations supportedOrientations = _currentFolio.getSupportedOrientations();

		// A folio that supports both orientations is still requested in portrait.
		if (supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
			return SupportedOrientations.PORTRAIT_ONLY;
		}
		else if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
			return SupportedOrientations.LANDSCAPE_ONLY;
		}
		return SupportedOrientations.NONE;
	}
}
