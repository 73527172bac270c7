/*
 * Video overlay that either plays a clip inline inside its frame or, when the model does not play
 * in context, hands playback to FullscreenVideoActivity. Play, pause, release and reset requests
 * enter through the play delegate, which posts the real work to the UI thread. The lifecycle
 * delegate loads and unloads the view as it nears or leaves the screen. Play state and seek time
 * are shared with other video views through the VideoOverlayViewModel. Its signal handlers ignore
 * dispatches whose source is this view's own video view, which keeps the two from echoing each
 * other. Start, Pause and Stop overlay actions map onto the play delegate. A Start action's
 * execution delegate is held until the video finishes, is cancelled, or errors.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.content.IPlayableContent;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.MediaPlaybackManager;
import com.valnezo.cosmicoriginsandroid.content.delegates.ContentPlayDelegate;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.delegates.IPlayable;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IOverlayActionTarget;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.PauseOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.StartOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.StopOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.VideoOverlay;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.FolioViewGestureDetector;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnDoubleTapListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.OnGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.model.ContentViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.model.VideoOverlayViewModel;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements IPlayableContent, IOverlayView, IOverlayActionTarget,
        CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener, CustomVideoView.OnErrorListener,
        HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * These are filled by the application graph's inject call in the constructor and stay null
     * until then.
     */
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewModel _folioViewModel;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject SignalFactory _signalFactory;
    @Inject ThreadUtils _threadUtils;

    /**
     * Stays null unless model.playInContext is set and the bounds for the current orientation
     * exist.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;
    private final Orientation _orientation;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Records whether the seek and play-state handlers are registered, so that prepare and unload
     * add and remove each one only once.
     */
    private boolean _listeningToViewModel = false;
    /**
     * Holds the Start action currently waiting on playback. It is cancelled by a new play, a reset
     * or an error, and marked done when the video finishes.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by play() and cleared by reset(). It lets onReady skip restoring the old seek time and
     * changes what a single tap does.
     */
    private boolean _hasPlayedSinceLastReset = false;

    public VideoOverlayView(Context context, final Article article, final VideoOverlayViewModel videoViewModel, final Orientation orientation) {
        super(context);

        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;

        // Injection must come before the delegates are built, because the lifecycle delegate is
        // given _executor and the play delegate uses _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        initView();

        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override first updates the base delegate's state, then posts the matching private
        // method of this view onto the UI thread.
        _playDelegate = new ContentPlayDelegate() {
            @Override
            public boolean play() {
                // Nothing is posted only when the base reports no change and the video plays
                // inline. For a full-screen-only overlay, a repeated play still goes through and
                // relaunches the activity.
                if (!super.play() && _videoViewModel.model.playInContext) {
                    // Already playing inline, so there is nothing more to do here.
                    return false;
                }

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.play();
                    }
                });
                return true;
            }

            @Override
            public boolean pause() {
                // The view is paused only when the base delegate reports a change. Otherwise false
                // is returned and nothing is posted.
                if (super.pause()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                    return true;
                }

                return false;
            }

            @Override
            public void release() {
                // Unlike the other requests, release always posts the view's release, whatever the
                // base call did.
                super.release();

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                if (super.reset()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });

                    return true;
                }

                return false;
            }
        };

        // Autostart flag, delay and executor come from the model. The overrides hook loading and
        // unloading of the video into the lifecycle transitions.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor) {
            @Override
            public void onNear(LoadSubPriority subPriority) {
                super.onNear(subPriority);

                // prepare() is safe to call on both onNear and onInView, because its handler
                // registration is guarded by _listeningToViewModel.
                prepare();
            }

            @Override
            public void onInView() {
                super.onInView();
                prepare();
            }

            @Override
            public void onAutoStart() {
                // Autostart goes through the play delegate, so it follows the same threading and
                // state checks as a user's play.
                getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                getPlayDelegate().reset();

                // States declared before NEAR in LifecycleState are treated as farther than near,
                // so the video is unloaded only in those states.
                if (getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    // Not near, unload anything that we can
                    unload();
                }
            }
        };

        // When the shared model is already playing as this view is built, play is requested again.
        // The posted play() still does nothing unless the lifecycle state is IN_VIEW.
        if (_videoViewModel.isPlaying()) {
            // Make sure it is playing.
            getPlayDelegate().play();
        }
    }

    private void initView() {
        // Bounds follow the orientation given to the constructor. For example, portrait bounds of
        // 640 by 360 give a frame of 640 by 360.
        final Rect bounds = (_orientation == Orientation.PORTRAIT) ?
                _videoViewModel.model.portraitBounds :
                _videoViewModel.model.landscapeBounds;

        // On this early return no layout is inflated, and _videoControls, _videoView and
        // _videoContainer all stay null.
        if (bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));

        // Inflate the UI
        inflate(getContext(), R.layout.video_overlay, this);

        _videoControls = (CustomVideoControls) findViewById(R.id.videoControls);

        // Only inline playback sets up the video view, its listeners, its control signals and the
        // focus claim. The full-screen path needs none of them.
        if (_videoViewModel.model.playInContext) {
            _videoView = (CustomVideoView) findViewById(R.id.videoView);
            _videoView.setDataUri(_videoViewModel.model.uri);
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);

            // The video view needs to know the size of the overlay.
            _videoView.setSize(new Dimension(bounds.width(), bounds.height()));

            _videoControls.setCustomVideoView(_videoView);
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = findViewById(R.id.videoContainer);
        // Both stay hidden until playVideo shows the container, and until a tap or reset changes
        // the controls.
        _videoContainer.setVisibility(View.INVISIBLE);
        _videoControls.setVisibility(View.INVISIBLE);
    }

    private void prepare() {
        // The lifecycle can call prepare several times while the video stays loaded, so the flag
        // keeps each handler from being added twice.
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }

        // Dispatch this AFTER the seek handler.
        _lifecycleDelegate.setReadyToDisplay(true);
    }

    public void unload() {
        if (_videoViewModel.model.playInContext) {
            // Closed before the handlers are removed. A full-screen-only overlay has no video
            // view, so this branch is skipped.
            _videoView.close();

            if(_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }

        // Dispatch this AFTER removing the seek handler.
        _lifecycleDelegate.setReadyToDisplay(false);
    }

    @Override
    public View getView() {
        return this;
    }

    private void play() {
        // Requests that arrive while the view is not IN_VIEW are dropped, including autostart or
        // model-driven plays.
        if(_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }

        // Any Start action still waiting is cancelled here. executeAction stores its own delegate
        // only after this method returns.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = true;

        if (_videoViewModel.model.playInContext) {
            playVideo();
        } else {
            launchFullScreenActivity();
        }
    }

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(final IPlayable.PlayState playState) {
            // The controls report the state the user asked for, not the current one. PLAYING plays
            // and PAUSED pauses.
            if (playState == IPlayable.PlayState.PLAYING) {
                // Accomodate models that are stuck at the end when we hit play.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                    _videoView.seekTo(0, true);
                }

                _playDelegate.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                // Any other PlayState dispatched by the controls is rejected with an exception.
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    private void launchFullScreenActivity() {

        // The state handed to the activity is worked out in three cases. An inline video that is
        // prepared uses its live state. An inline video that is not prepared keeps the model flag.
        // A full-screen-only overlay always starts as playing.
        boolean wasPlaying = _videoViewModel.isPlaying();

        if (_videoViewModel.model.playInContext) {
            wasPlaying = _videoView.isPrepared() ? (_videoView.getState() == CustomVideoView.State.PLAYING) : wasPlaying;
            _videoView.pause();
        } else {
            wasPlaying = true;
        }

        // Focus is cleared so the full-screen view can claim it when its own player is created.
        _mediaManager.setFocusContent(null);

        /*
            Store the play state without dispatching, so the full screen activity
            picks it up when it starts.
         */
        _videoViewModel.setPlaying(wasPlaying, _videoView, ContentViewModel.DispatchChange.NO);

        /*
            Make sure to set the seek progress, or the playActivity will begin playing from
            the start.
         */
        int progress = _videoControls.getSeekBarProgress();
        _videoViewModel.setSeekTime(progress, _videoView, ContentViewModel.DispatchChange.NO);

        /*
            Push this view model to the model, because we are about to create the activity, and this will cause the full screen activity to subscribe to a handler.
         */
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

        final Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // REORDER_TO_FRONT brings an existing FullscreenVideoActivity instance forward instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        getContext().startActivity(intent);
    }

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView value) {
            // Only one of either this video view, or the full screen one should be playing
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    /**
     * Follows seek time changes made by another video view.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView value) {

            if (value == _videoView) {
                // We were the last to change the seek time, so ignore the dispatch.
                return;
            }

            // A seek elsewhere that lands on the recorded finish time, with hide-when-finished
            // set, resets this overlay. Any other seek is mirrored into both the video and the
            // seek bar.
            if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
                    && _videoViewModel.model.hideWhenFinishedPlaying) {

                _playDelegate.reset();
            } else {
                int seekTime = _videoViewModel.getSeekTime();
                _videoView.seekTo(seekTime, true);
                _videoControls.setSeekBarProgress(seekTime);
            }
        }
    };
    /**
     * Follows play-state changes made by another view. It plays only when the model says playing
     * and the video is inline, and pauses otherwise.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object value) {
            // This view's own pause() dispatches with _videoView as the source. Returning here
            // stops that dispatch from coming back as a second pause.
            if(value == _videoView) {
                return;
            }

            if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
                _playDelegate.play();
            } else {
                _playDelegate.pause();
            }
        }
    };

    private void playVideo() {
        // The container becomes visible only once playback really starts. manuallyStart reports
        // the start to the lifecycle delegate.
        _videoContainer.setVisibility(VISIBLE);
        _videoView.play();
        _lifecycleDelegate.manuallyStart();
    }

    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        // The dispatch names _videoView as the source, so this view's _isPlayingChangedHandler
        // ignores it while other views follow it.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }

    private void release() {
        if (_videoViewModel.model.playInContext) {
            _videoView.unprepare();
        }
    }

    private void reset() {
        // Cancels any Start action still waiting on playback.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = false;

        // Inline playback rewinds to 0 and hides both the video and the controls, returning to the
        // start screen.
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(INVISIBLE);
            _videoContainer.setVisibility(INVISIBLE);
        }

        // The shared model is reset too, whether or not playback was inline.
        _videoViewModel.reset();
    }

    /*
        Give users the ability to pause or rewind when the video is finished playing.
     */
    @Override
    public void onFinishedPlaying() {
        // Saves the end position in the model. The toggle and seek handlers compare against it to
        // detect a video stuck at its end.
        final int seekTime = _videoView.getProgress();

        _videoViewModel.setFinishedSeekTime(seekTime);

        // Hide-when-finished returns to the start screen. Otherwise the video stays paused on its
        // last frame so the user can rewind.
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }

        // A Start action waiting on this playback is marked done, so a waiting sequence can
        // continue.
        if(_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void resetToInitialState() {
        // Goes through the delegate so that the base state is reset as well as this view.
        _playDelegate.reset();
    }

    @Override
    public void postInitialize() {

    }

    @Override
    public void onReady() {
        /*
            Seek to the previous timestamp when the video is loaded.

            Don't do this if we have clicked play, because when we click play,
            the video seeks to 0 seconds, so we don't want this handler to take
            over and set the time to whatever it was last set at.
         */
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    /**
     * Pause and Stop are posted to the UI thread, but their delegate reports done immediately.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate) {
        // Start waits for playback to finish (or is done at once if the video already plays
        // inline), while Pause and Stop report done at once, before their posted work runs. Other
        // action types leave the delegate untouched.
        if (action instanceof StartOverlayAction) {

            if (_videoViewModel.model.playInContext && _videoView.isPlaying()) {
                // Don't redisplay if already displaying inline. Nothing is left to do, so a
                // sequence waiting on this action goes on.
                delegate.done();
                return;
            }

            // The earlier Start action is cancelled right away, before the posted play() runs.
            if (_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
            }

            // Posted so that play() runs on the UI thread after this call returns. The delegate is
            // kept only after play(), which cancels the one it finds.
            post(new Runnable() {
                @Override
                public void run() {
                    play();
                    _currentExecutionDelegate = delegate;
                }
            });

        } else if (action instanceof PauseOverlayAction) {

            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });

            // This method is not capable of failing
            delegate.done();

        } else if (action instanceof StopOverlayAction) {

            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });
            delegate.done();

        }
    }

    // HasOnGestureListener

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // Returning true from onDown makes the gesture detector keep delivering the rest of the
        // gesture, including the single-tap confirmation.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // If the video view is already playing in context, then tap to turn on/off controls.
            if (_videoViewModel.model.playInContext) {
                if (!_hasPlayedSinceLastReset) {
                    // This video hasn't been played since it was displayed, so the start screen
                    //  is displayed. Don't show the controls, just start to play again, since
                    //  the user is probably clicking multiple times.
                    _playDelegate.play();
                } else if (_videoViewModel.model.showControlsByDefault) {
                    // With controls shown by default, a tap after playback has started only
                    // toggles the controls between visible and invisible.
                    int visibility = _videoControls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
                    _videoControls.setVisibility(visibility);
                } else if (_videoView.getState() == CustomVideoView.State.PLAYING && _videoViewModel.model.allowPause) {
                    _playDelegate.pause();
                } else {
                    // We aren't playing, and we don't have control, so just play.
                    _playDelegate.play();
                }
            } else {
                // Without inline playback, every tap plays, which launches the full-screen
                // activity.
                _playDelegate.play();
            }
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        // One listener object serves as both the gesture listener and the double-tap listener.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // CustomVideoView.OnErrorListener

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        // Logs the media player's what and extra codes together with the overlay id.
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

        // Cancels any Start action waiting on this video, since it will not finish normally.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
    }

    // IOverlayView

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

}
