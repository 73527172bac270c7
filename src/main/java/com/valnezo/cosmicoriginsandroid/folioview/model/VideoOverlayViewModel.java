/*
 * Holds a video overlay's playback state, its seek position and playing flag, and announces
 * changes through two signals built from the injected factory. Each setter writes under the
 * inherited write lock and releases it before dispatching, so listeners run without the lock held,
 * and it dispatches only when called with DispatchChange.YES. reset puts the seek position back to
 * zero and sets playing to false without dispatching. The finished seek time is kept outside the
 * lock and is not touched by reset.
 */
package com.valnezo.cosmicoriginsandroid.folioview.model;

import com.valnezo.cosmicoriginsandroid.content.overlays.CustomVideoView;
import com.valnezo.cosmicoriginsandroid.foliomodel.VideoOverlay;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory.SignalImpl;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay>
{
	/**
	 * Written under the write lock and read under the read lock, like _isPlaying.
	 */
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	private final SignalImpl<CustomVideoView> _seekTimeChangedSignal;
	private final SignalImpl<Object> _isPlayingChangedSignal;
	/**
	 * Starts at -1 and is changed only by setFinishedSeekTime, without locking.
	 */
	private int _finishedPlayingSeekTime = -1;

	public VideoOverlayViewModel(final VideoOverlay model) {
		super(model);
		// These calls must follow super(model), because _signalFactory is filled in by the
		// ContentViewModel constructor.
		_seekTimeChangedSignal = _signalFactory.createSignal();
		_isPlayingChangedSignal = _signalFactory.createSignal();
	}


	public SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}

	public void setSeekTime(final int milliseconds, final CustomVideoView sender, final DispatchChange doDispatch) {
		_writeLock.lock();
		try {
			_seekTime = milliseconds;
		}
		finally {
			_writeLock.unlock();
		}

		if (doDispatch == DispatchChange.YES) {
			// Listeners receive the sender given by the caller, not the new seek value, so they
			// read it back with getSeekTime.
			_seekTimeChangedSignal.dispatch(sender);
		}
	}
	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		}
		finally {
			_readLock.unlock();
		}
	}


	public SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}
	public void setPlaying(final boolean playing, final Object sender, final DispatchChange doDispatch) {
		_writeLock.lock();
		try {
			_isPlaying = playing;
		}
		finally {
			_writeLock.unlock();
		}

		if (doDispatch == DispatchChange.YES) {
			_isPlayingChangedSignal.dispatch(sender);
		}
	}
	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * isPlaying indicates whether or not the video is currently
	 * playing. However, that status reflects the playing state
	 * not the last completed playing state
	 * @param milliseconds
	 */
	public void setFinishedSeekTime(final int milliseconds) {
		_finishedPlayingSeekTime = milliseconds;
	}
	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime;
	}

	@Override
	public void reset() {
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		}
		finally {
			_writeLock.unlock();
		}
	}
}
