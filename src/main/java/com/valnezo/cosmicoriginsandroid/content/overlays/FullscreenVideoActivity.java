package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager;
import com.valnezo.cosmicoriginsandroid.content.delegates.IPlayable;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.VideoOverlay;
import com.valnezo.cosmicoriginsandroid.folioview.model.ContentViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.model.VideoOverlayViewModel;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Activity used to render a video over the
 * full screen.
 */
public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnReadyListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnErrorListener {

	/**
	 * The delay before hiding video controls.
	 */
	private final static int HIDE_CONTROLS_DELAY = 4000;

	@Inject
	TrackerService _trackerService;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	MediaPlaybackManager _mediaManager;
	private VideoOverlayViewModel _videoViewModel;
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private SupportedOrientations _orientationToRequest = null;

	/**
	 * True if this is initial run immediately following
	 * entry into the forground.
	 */
	private boolean _isFirstTimeBeingReady = true;

	/**
	 * True if we didn't request the current orientation ourselves
	 * (presumedly the manifest locked it down via 'screenOrientation').
	 */
	private boolean _orientationLockedByManifest = false;
	private Runnable _hideControlsRunnable = new Runnable() {
		public void run() {
			_videoControls.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Constructor.
	 */
	public FullscreenVideoActivity() {
		// Fields are injected here, at construction, so the view model and device helpers already
		// exist when onCreate runs.
		MainApplication.getApplication()
				.getApplicationGraph()
				.inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();

		// The activity cannot run without a fullscreen overlay in the folio view model, so it
		// fails fast instead of showing an empty player.
		if (_videoViewModel == null) {
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		// Lets outside code close this screen: when playback is stopped elsewhere, the handler
		// closes the video and finishes. onDestroy removes it.
		_videoViewModel.getIsPlayingChangedSignal()
				.add(_isPlayingChangedHandler);

		VideoOverlay overlay = (VideoOverlay) _videoViewModel.model;

		// Lock to the current orientation first so nothing rotates before the video size is known;
		// onReady may then switch to match the video.
		if (_deviceUtils.getCurrentOrientation() == Orientation.LANDSCAPE) {
			_orientationToRequest = SupportedOrientations.LANDSCAPE_ONLY;
		} else {
			_orientationToRequest = SupportedOrientations.PORTRAIT_ONLY;
		}

		// A false result means our request did not take effect, and onReady then leaves
		// orientation alone.
		_orientationLockedByManifest = !_deviceUtils.setRequestedOrientation(this, _orientationToRequest);

		setContentView(R.layout.activity_fullscreen_video);

		_videoView = (CustomVideoView) findViewById(R.id.videoView);
		_videoView.setDataUri(overlay.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoOverlay videoOverlay = (VideoOverlay) _videoViewModel.model;

				// Controls can only be shown when the overlay allows pausing.
				if (videoOverlay.allowPause) {
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (CustomVideoControls) findViewById(R.id.videoControls);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal()
				.add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal()
				.add(_togglePlayButtonClickedHandler);

		// Normalize seek times.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
			// A saved position equal to where playback last finished would end again at once, so
			// start over from the beginning.
			_videoViewModel.reset();
		}
	}

	@Override
	public void onReady() {
		Dimension videoSize = _videoView.getNativeVideoSize();
		int videoWidth = videoSize.width;
		int videoHeight = videoSize.height;
		float videoFactor = (float) videoWidth / videoHeight;

		// Each early return below waits for the rotation; the resize, seek and play happen on a
		// later onReady.
		if (!_orientationLockedByManifest) {
			if (videoWidth == videoHeight) {
				// If the video is square, allow it all with all possible orientations allowed.
				_orientationToRequest = SupportedOrientations.BOTH;
				_deviceUtils.setRequestedOrientation(this, _orientationToRequest);
			} else if (videoFactor > 1.0f && _orientationToRequest == SupportedOrientations.PORTRAIT_ONLY) {
				// If the video is landscape, force landscape orientation.
				_orientationToRequest = SupportedOrientations.LANDSCAPE_ONLY;
				_deviceUtils.setRequestedOrientation(this, _orientationToRequest);

				// Wait for the orientation shift to force relayout.
				return;
			} else if (videoFactor < 1.0f && _orientationToRequest == SupportedOrientations.LANDSCAPE_ONLY) {
				// If the video is portrait, force portrait orientation.
				_orientationToRequest = SupportedOrientations.PORTRAIT_ONLY;
				_deviceUtils.setRequestedOrientation(this, _orientationToRequest);

				// Wait for the orientation shift to force relayout.
				return;
			}
		}

		// Resize the video view to make the video fit the screen correctly.
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int viewWidth = metrics.widthPixels;
		int viewHeight = metrics.heightPixels;
		ViewGroup.LayoutParams layoutParams = _videoView.getLayoutParams();

		// Ensure that the proper amount of black lines are drawn around the video.
		if (videoFactor > (float) viewWidth / viewHeight) {
			// Video wider than screen: fit width. Screen 1080x1920 with a 1.78 video gives
			// 1080x606.
			layoutParams.width = viewWidth;
			layoutParams.height = (int) (viewWidth / videoFactor);
		} else {
			// Video narrower than screen: fit height. Screen 1920x1080 with a 1.33 video gives
			// 1440x1080.
			layoutParams.width = (int) (viewHeight * videoFactor);
			layoutParams.height = viewHeight;
		}

		_videoView.setLayoutParams(layoutParams);

		// Seek to last position the video was played at.
		int seekTime = _videoViewModel.getSeekTime();

		// Seek before any play so playback resumes at the saved position, and keep the seek bar in
		// step.
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Plays if the model says playing, or auto-starts once on first readiness for overlays
		// that do not play in context.
		if (_videoViewModel.isPlaying() || (!((VideoOverlay) _videoViewModel.model).playInContext && _isFirstTimeBeingReady)) {
			_videoView.play();
		}

		// Later onReady calls after resuming must not auto-start again.
		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onFinishedPlaying() {
		// Set the seek time so that it resets the next time the user plays the video via PNV.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// State is only written while the player is prepared and not during a configuration
		// change; listeners are not notified here.
		if (_videoView.isPrepared() && !isChangingConfigurations()) {
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

			// When leaving, keep the real playing state; when only backgrounded, store not playing
			// so returning does not auto-resume.
			if (isFinishing()) {
				boolean isPlaying = (_videoView.getState() == CustomVideoView.State.PLAYING);

				_videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}

		if (_videoView.getState() == CustomVideoView.State.PLAYING) {
			_videoView.pause();
		}

		// Releases the player; onResume prepares it again, which leads to another onReady.
		_videoView.unprepare();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_videoView.prepare();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (isFinishing()) {
			// Writes the same values again, this time notifying listeners, so they get the final
			// state once on exit.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
		}

		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
		_videoView.close();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Force a full reload.
		recreate();
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);

		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Super runs first so the controls still receive the touch. Only while they are visible, a
		// press cancels the pending hide and a release restarts the 4000 ms timer.
		boolean result = super.dispatchTouchEvent(ev);
		boolean controlsVisible = (_videoControls.getVisibility() == View.VISIBLE);

		if (controlsVisible) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Prevent the controls from disappearing if the user
				// is touching or is dragging the controls.
				_videoControls.removeCallbacks(_hideControlsRunnable);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				_videoControls.postDelayed(_hideControlsRunnable, HIDE_CONTROLS_DELAY);
			}
		}

		return result;
	}

	private void toggleControlVisibility() {
		if (_videoControls.getVisibility() == View.VISIBLE) {
			// Cancel the pending hide so it cannot fire after the controls are shown again.
			_videoControls.removeCallbacks(_hideControlsRunnable);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.postDelayed(_hideControlsRunnable, HIDE_CONTROLS_DELAY);
		}
	}

	/**
	 * Shuts the activity down if the fullscreen button is pressed.
	 */
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			finish();
		}
	};
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object value) {
			if (value != this) {
				// Called by outside code
				if (!_videoViewModel.isPlaying()) {
					_videoView.close();
					finish();
				}
			}
		}
	};
	/**
	 * Only PLAYING and PAUSED are expected from the controls; any other state throws.
	 */
	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState value) {
			if (value == IPlayable.PlayState.PLAYING) {
				_videoView.play();
			} else if (value == IPlayable.PlayState.PAUSED) {
				_videoView.pause();
			} else {
				throw new IllegalArgumentException("Unexpected play state: " + value);
			}
		}
	};
}
