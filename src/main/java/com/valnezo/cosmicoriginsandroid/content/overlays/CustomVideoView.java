/*
 * Plays a video from a URI into a TextureView it adds on demand, tracked by a four-value state.
 * prepare adds the TextureView; once its surface exists, createMediaPlayer builds a MediaPlayer
 * and prepares it asynchronously, and onPrepared moves to READY, seeks to the saved position,
 * notifies ready listeners and starts playback if play was asked for earlier. While PLAYING, a
 * runnable reports the position to progress listeners and reposts itself every
 * PROGRESS_UPDATE_INTERVAL. unprepare releases the player but keeps the position and, where
 * possible, a last frame that dispatchDraw paints over the view; close also removes the
 * TextureView. Listeners are held in plain lists and called in the order added.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CustomVideoView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener {

	/**
	 * UNPREPARED means no usable player, PREPARING waits for the surface or the async prepare,
	 * READY is prepared but not running.
	 */
	public enum State {
		UNPREPARED,
		PREPARING,
		READY,
		PLAYING
	}

	public interface OnFinishedListener {
		public void onFinishedPlaying();
	}

	public interface OnErrorListener {
		public void onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnProgressListener {
		public void onProgress(int progress);
	}

	public interface OnReadyListener {
		public void onReady();
	}

	public interface OnPlayStateChangeListener {
		enum Playing {
			YES,
			NO
		}
		public void onPlayStateChange(Playing playing);
	}

	private static final int PROGRESS_UPDATE_INTERVAL = 300;   // millis

	private Uri _dataUri;
	private MediaPlayer _mediaPlayer;
	private TextureView _textureView;
	private Dimension _size;
	private State _state;
	/**
	 * Position in milliseconds while no player is prepared; early seeks and unprepare store it
	 * here and onPrepared applies it.
	 */
	private int _seekProgress = 0;
	private List<OnReadyListener> _readyListeners;
	private List<OnFinishedListener> _finishedListeners;
	private List<OnProgressListener> _progressListeners;
	private List<OnErrorListener> _errorListeners;
	private List<OnPlayStateChangeListener> _playStateChangeListeners;
	/**
	 * A play request made before preparation finished; onPrepared consumes it and pause cancels
	 * it.
	 */
	private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
	/**
	 * Dimension.NULL means not yet read; compared by identity in getNativeVideoSize.
	 */
	private Dimension _videoDimensions = Dimension.NULL;
	private int _videoDuration = 0;
	/**
	 * Last frame captured by unprepare, painted by dispatchDraw until play, onPrepared or close
	 * drops it.
	 */
	private Bitmap _screenshot = null;

	@Inject SignalFactory _signalFactory;

	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_creatingMediaPlayerSignal = _signalFactory.createSignal();
		internalInit();
	}

	private void internalInit() {
		setState(State.UNPREPARED);
		_dataUri = Uri.parse("");
		_size = Dimension.NULL;

		_readyListeners = new ArrayList<OnReadyListener>();
		_finishedListeners = new ArrayList<OnFinishedListener>();
		_progressListeners = new ArrayList<OnProgressListener>();
		_errorListeners = new ArrayList<OnErrorListener>();
		_playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();
	}

	/**
	 * Acts only from UNPREPARED; the first call waits for onSurfaceTextureAvailable to create the
	 * player, later calls reuse the existing texture.
	 */
	public void prepare() {
		if (_state == State.UNPREPARED) {
			setState(State.PREPARING);
			if (_textureView == null) {
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				_textureView = new TextureView(getContext());
				_textureView.setLayoutParams(params);
				_textureView.setSurfaceTextureListener(this);
				this.addView(_textureView);
			} else {
				createMediaPlayer(_textureView.getSurfaceTexture());
			}
		}
	}

	public void unprepare() {
		// Saves the current position into _seekProgress before the player goes, so the next
		// preparation resumes there.
		updateProgress();
		if (_mediaPlayer != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (_textureView.isAvailable()) {
					_screenshot = _textureView.getBitmap();
				}
			}
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		setState(State.UNPREPARED);
	}

	/**
	 * Unlike unprepare, also drops the screenshot and removes the TextureView, so the next prepare
	 * builds a new one.
	 */
	public void close() {
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		if (_screenshot != null) {
			_screenshot.recycle();
			_screenshot = null;
		}
		if (_textureView != null) {
			_textureView.setKeepScreenOn(false);
			this.removeView(_textureView);
			_textureView = null;
		}
		setState(State.UNPREPARED);
	}

	public void play() {
		// Not prepared: queue the request and start preparing if nothing is under way; READY: drop
		// the screenshot and start; PLAYING: nothing, returning before the screen and polling
		// setup.
		if (!isPrepared()) {
			_needsPlayOnPrepared.set(true);
			// While PREPARING, onPrepared will start playback through the queued request.
			if (_state != State.UNPREPARED) {
				return;
			}
			prepare();
		} else if (_state != State.PLAYING) {
			if (_screenshot != null) {
				_screenshot.recycle();
				_screenshot = null;
			}
			_mediaPlayer.start();
			setState(State.PLAYING);
		} else {
			return;
		}
		_textureView.setKeepScreenOn(true);
		postDelayed(_progressUpdate, PROGRESS_UPDATE_INTERVAL);
	}

	public void pause() {
		// Clearing the flag also cancels a play requested before preparation finished.
		_needsPlayOnPrepared.set(false);
		if (_state == State.PLAYING) {
			_mediaPlayer.pause();
			_textureView.setKeepScreenOn(false);
			setState(State.READY);
		}
	}

	public void seekTo(int progress, boolean playing) {
		// The controls pass playing true, so a drag before preparation also starts preparing; a
		// false call only stores the position.
		if (!isPrepared()) {
			_seekProgress = progress;
			if (_state == State.UNPREPARED && playing) {
				prepare();
			}
		} else {
			_mediaPlayer.seekTo(progress);
			// A single report, since polling reposts only while PLAYING.
			post(_progressUpdate);
		}
	}

	public void addOnReadyListener(OnReadyListener l) {
		_readyListeners.add(l);
	}

	public void addOnFinishedListener(OnFinishedListener l) {
		_finishedListeners.add(l);
	}

	public void addOnProgressListener(OnProgressListener l) {
		_progressListeners.add(l);
	}

	public void addOnErrorListener(OnErrorListener l) {
		_errorListeners.add(l);
	}

	public void addOnPlayStateChangeListener(OnPlayStateChangeListener l) {
		_playStateChangeListeners.add(l);
	}

	public void removeOnReadyListener(OnReadyListener l) {
		_readyListeners.remove(l);
	}

	public void removeOnFinishedListener(OnFinishedListener l) {
		_finishedListeners.remove(l);
	}

	public void removeOnProgressListener(OnProgressListener l) {
		_progressListeners.remove(l);
	}

	public void removeOnErrorListener(OnErrorListener l) {
		_errorListeners.remove(l);
	}

	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener l) {
		_playStateChangeListeners.remove(l);
	}

	/**
	 * Falls back to the stored position while no player is prepared.
	 */
	public int getProgress() {
		return isPrepared() ? _mediaPlayer.getCurrentPosition() : _seekProgress;
	}

	public Uri getDataUri() {
		return _dataUri;
	}

	public Dimension getDisplayedVideoSize() {
		return _size;
	}

	public Dimension getNativeVideoSize() {
		if (_videoDimensions == Dimension.NULL && isPrepared()) {
			_videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
		}
		return _videoDimensions;
	}

	public State getState() {
		return _state;
	}

	/**
	 * Refreshed from a prepared player; otherwise the last known value, 0 before any preparation.
	 */
	public int getDuration() {
		if (isPrepared()) {
			_videoDuration = _mediaPlayer.getDuration();
		}
		return _videoDuration;
	}

	public void setDataUri(Uri dataUri) {
		_dataUri = dataUri;
	}

	public void setSize(Dimension size) {
		_size = size;
	}

	public boolean isPrepared() {
		return _state != State.UNPREPARED && _state != State.PREPARING;
	}

	/**
	 * Counts a queued play as playing, so callers see the intended state during loading.
	 */
	public boolean isPlaying() {
		return _state == State.PLAYING || _needsPlayOnPrepared.get();
	}

	Signal<CustomVideoView> getCreatingMediaPlayerSignal() {  return _creatingMediaPlayerSignal; }

	/**
	 * Run by _progressUpdate; reposting only while PLAYING ends the loop on pause, completion or
	 * error.
	 */
	private void sendProgressUpdate() {
		updateProgress();
		if (_state == State.PLAYING) {
			postDelayed(_progressUpdate, PROGRESS_UPDATE_INTERVAL);
		}
	}

	private void updateProgress() {
		_seekProgress = getProgress();
		for (OnProgressListener l : _progressListeners) {
			l.onProgress(_seekProgress);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// A callback arriving after unprepare or an error is ignored.
		if (_state != State.UNPREPARED) {
			assert _mediaPlayer == mediaPlayer;
			setState(State.READY);
			boolean hadScreenshot = false;
			if (_screenshot != null) {
				hadScreenshot = true;
				_screenshot.recycle();
				_screenshot = null;
			}
			// Applies the position saved by unprepare or an early seekTo, or 0 when there was
			// none.
			_mediaPlayer.seekTo(_seekProgress);
			post(_progressUpdate);

			if (hadScreenshot) {
				_textureView.setVisibility(View.INVISIBLE);
				_textureView.setVisibility(View.VISIBLE);
			}
			for (OnReadyListener l : _readyListeners) {
				l.onReady();
			}
			// getAndSet clears the request first, so play() sees READY and starts the player
			// instead of queuing again.
			if (_needsPlayOnPrepared.getAndSet(false)) {
				play();
			}
		}
	}

	/**
	 * Returning false makes MediaPlayer also call onCompletion, so finished listeners hear about
	 * errors too.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		for (OnErrorListener l : _errorListeners) {
			l.onError(mp, what, extra);
		}
		setState(State.UNPREPARED);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Keeps a completion that follows an error in UNPREPARED instead of lifting it to READY.
		if (isPrepared()) {
			setState(State.READY);
		}
		for (OnFinishedListener l : _finishedListeners) {
			l.onFinishedPlaying();
		}
	}

	private Runnable _progressUpdate = new Runnable() {
		@Override
		public void run() {
			sendProgressUpdate();
		}
	};

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		createMediaPlayer(surface);
	}

	private void createMediaPlayer(SurfaceTexture surface) {
		try {
			// Skipped if preparation was undone before the surface arrived. A player left by an
			// error is released here; failures release the new one and leave the state UNPREPARED.
			if (_state != State.UNPREPARED && surface != null) {
				_creatingMediaPlayerSignal.dispatch(this);
				if (_mediaPlayer != null) {
					_mediaPlayer.release();
				}
				_mediaPlayer = new MediaPlayer();
				_mediaPlayer.setOnCompletionListener(this);
				_mediaPlayer.setOnErrorListener(this);
				_mediaPlayer.setOnPreparedListener(this);
				_mediaPlayer.setDataSource(getContext(), _dataUri);
				// The player keeps its own reference to the texture, so the Surface is let go.
				Surface videoSurface = new Surface(surface);
				_mediaPlayer.setSurface(videoSurface);
				videoSurface.release();
				_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Returns at once; onPrepared or onError continues from here.
				_mediaPlayer.prepareAsync();
			}
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer");
			if (_mediaPlayer != null) {
				_mediaPlayer.release();
				_mediaPlayer = null;
			}
			setState(State.UNPREPARED);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (_textureView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (_textureView.getVisibility() == View.VISIBLE) {
				_textureView.setVisibility(View.INVISIBLE);
				_textureView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture, which nothing here keeps.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Listeners hear only about entering or leaving PLAYING, before _state changes, so getState in
	 * the callback still returns the old state; for example READY to UNPREPARED notifies nobody.
	 */
	private void setState(State state) {
		if (_state != state) {
			if (state == State.PLAYING) {
				notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
			} else if (_state == State.PLAYING) {
				notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
			}
			_state = state;
		}
	}

	private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
		for (OnPlayStateChangeListener l : _playStateChangeListeners) {
			l.onPlayStateChange(playing);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (_screenshot != null) {
			int width = getWidth();
			int height = getHeight();
			Rect dst = new Rect(0, 0, width, height);
			canvas.drawBitmap(_screenshot, null, dst, null);
		}
	}
}
