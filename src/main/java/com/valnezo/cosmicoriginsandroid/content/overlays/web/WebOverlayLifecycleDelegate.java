/*
 * Drives loading, reloading and unloading of a WebOverlayView's content from the
 * OverlayLifecycleDelegate callbacks. Each callback calls the base implementation first and then
 * decides. Auto-start loads whenever auto-start is enabled, while near, in-view and focus load
 * only when the auto-start delay is also zero. Exit-far always unloads, and unfocus either reloads
 * or unloads. Every view call is posted to the view so that it runs later on the view's thread.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays.web;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.overlays.OverlayLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

	/// Members ///
	private final WebOverlayView _webOverlayView;
	/**
	 * Copies of the constructor arguments, which the callbacks below check before they load.
	 */
	private final int _autoStartDelay;
	private final boolean _shouldAutoStart;

	public WebOverlayLifecycleDelegate(WebOverlayView loadable,
			boolean shouldAutoStart, int autoStartDelay, Executor executor) {
		super(loadable, shouldAutoStart, autoStartDelay, executor);
		_webOverlayView = loadable;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onAutoStart() {
		// Unlike the other loading callbacks, this one does not check the delay.
		super.onAutoStart();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
		if (_shouldAutoStart) {
			loadContent();
		}
	}

	@Override
	public void onNear(LoadSubPriority subPriority) {
		super.onNear(subPriority);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		// If delay is 0 then load right away.
		if (_shouldAutoStart) {
			if (_autoStartDelay == 0) {
				loadContent();
			}
		}
	}

	@Override
	public void onInView() {
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		// If delay is 0 then load right away.
		if (_shouldAutoStart) {
			if (_autoStartDelay == 0) {
				loadContent();
			}
		}
	}

	@Override
	public void onExitFar() {
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// _state comes from the base class. Content reloads only while the state is past OUTSIDE
		// with auto-start on and a zero delay; with a delay of 500, for example, it is unloaded
		// even while still in view.
		if (_state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
			reloadContent();
		} else {
			unloadContent();
		}
	}

	@Override
	public void onFocus() {
		super.onFocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onFocus()");
		// If delay is 0 then load right away.
		if (_shouldAutoStart) {
			if (_autoStartDelay == 0) {
				loadContent();
			}
		}
	}

	private void loadContent() {
		// Posting defers the view call until after this callback returns, and the three helpers
		// below use the same pattern.
		_webOverlayView.post(new Runnable() {

			@Override
			public void run() {
				_webOverlayView.loadContent();
			}
		});
	}

	private void reloadContent() {
		_webOverlayView.post(new Runnable() {

			@Override
			public void run() {
				_webOverlayView.reloadContent();
			}
		});
	}

	private void unloadContent() {
		_webOverlayView.post(new Runnable() {

			@Override
			public void run() {
				_webOverlayView.unloadContent();
			}
		});
	}
}
