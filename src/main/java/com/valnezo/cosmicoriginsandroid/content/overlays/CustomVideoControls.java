/*
 * Implements an on-screen control bar for a CustomVideoView, with a play/pause button, a
 * fullscreen button and a seek bar inflated from a layout. setCustomVideoView subscribes it to the
 * video's ready, progress and play-state events, which keep the seek bar range, thumb position and
 * play/pause icon in step with playback. The two buttons do not drive playback themselves: each
 * click is dispatched through a signal for an outside listener to act on. Dragging the seek bar
 * pauses the video, seeks as the thumb moves, and resumes afterwards only if it had been playing.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.content.delegates.IPlayable;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
		CustomVideoView.OnReadyListener, CustomVideoView.OnProgressListener, CustomVideoView.OnPlayStateChangeListener {

	public enum FullscreenState {
		YES,
		NO
	}

	/**
	 * Set when a drag starts during playback, so onStopTrackingTouch resumes only in that case;
	 * cleared when each drag ends.
	 */
	private boolean _wasPlaying;
	/**
	 * Position re-applied in onReady, since a SeekBar clamps progress to its max, which is only
	 * set to the duration there; 5000 against a default max of 100 would otherwise stick at 100.
	 */
	private int _seekToWhenReady = 0;
	private SeekBar _seekBar;
	private ImageButton _togglePlayButton;
	private ImageButton _fullscreenButton;
	private CustomVideoView _videoView;

	@Inject SignalFactory _signalFactory;

	/**
	 * Carries the state being asked for, PAUSED while the video is playing and PLAYING otherwise;
	 * switching playback is left to whoever listens.
	 */
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	public CustomVideoControls(Context context) {
		super(context);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		initView();
	}

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.video_controls, this);

		_togglePlayButton = (ImageButton)findViewById(R.id.buttonTogglePlay);
		_togglePlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPlaying also counts a play still waiting for preparation, so a click during
				// loading asks for PAUSED.
				if (_videoView != null) {
					if (_videoView.isPlaying()) {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					} else {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
				}
			}
		});

		_fullscreenButton = (ImageButton)findViewById(R.id.buttonFullscreen);
		_fullscreenButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_fullscreenClickedSignal.dispatch(null);
			}
		});

		_seekBar = (SeekBar)findViewById(R.id.seekBar);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * videoView must be non-null; the old view is detached first so its events stop reaching this
	 * bar.
	 */
	public void setCustomVideoView(CustomVideoView videoView) {
		if (_videoView != null) {
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		_videoView = videoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}

	/**
	 * Kept for onReady too, because before then the bar's max may be smaller than progress and
	 * clamp it.
	 */
	public void setSeekBarProgress(int progress) {
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	void setFullscreenState(FullscreenState state) {
		if(state == null) {
			throw new IllegalArgumentException("State must be non-null!");
		}
		// The icon shows what a tap would do: collapse while fullscreen, expand otherwise.
		if(state == FullscreenState.YES) {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_collapse));
		} else {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_expand));
		}
	}

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {  return _togglePlayClickedSignal; }
	Signal<Void> getFullscreenClickedSignal() {  return _fullscreenClickedSignal; }

	@Override
	public void onReady() {
		if (_videoView != null) {
			// The max becomes the duration in milliseconds, matching the positions onProgress
			// delivers.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress) {
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(Playing playing) {
		Resources res = getResources();
		if (playing == Playing.YES) {
			_togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_video_pause));
		} else {
			_togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_video_play));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress pushed in by onProgress and onReady arrives with fromUser false, so only drags
		// seek and video updates never seek back into the video.
		if (_videoView != null && fromUser) {
			_videoView.seekTo(_seekBar.getProgress(), true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			if (_videoView.getState() == CustomVideoView.State.PLAYING) {
				_wasPlaying = true;
			}
			// Pausing stops the 300 ms progress polling, which only reposts while PLAYING, so
			// updates don't fight the drag.
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			if (_wasPlaying) {
				_videoView.play();
			}
			_wasPlaying = false;
		}
	}
}
