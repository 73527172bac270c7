/*
 * Each state is built fresh as a StateView whenever it is shown, through showState, which is the
 * only place that swaps the shown view. showState carries the binding registration and the
 * lifecycle stage from the old view to the new one, stores the state id and dispatches it. Play,
 * pause and reset go through the play delegate, which posts the slideshow work to the UI thread
 * only when its own call returns true. The slideshow moves on through a task whose identity is
 * checked on every run. A start action's delegate is held under the view's lock until the
 * slideshow finishes (done) or is reset (cancelled).
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.content.IPlayableContent;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.delegates.ContentPlayDelegate;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.delegates.IPlayable;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IBindableOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IOverlayActionTarget;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.foliomodel.MatchOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.MultiStateOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.PauseOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.StartOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.StopOverlayAction;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows one state of a MultiStateOverlay at a time, each state a StateView built through the
 * OverlayFactory. Played, it is a slideshow: the next state shows every slideshowInterval ms,
 * until the last state (or on from the first again when the overlay loops). The current state id
 * is published as the "state" property for match bindings and kept in the data store, so a view
 * built again for the overlay shows the same state. Leaving the page returns it to its initial
 * state. Every view change runs on the UI thread.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, IPlayableContent {

  /**
   * The name of the property carrying the current state id.
   */
  public static final String STATE_PROPERTY = "state";

  /**
   * Makes the task that plays a view's slideshow. Each run shows the next state and posts the
   * task again after the interval, while it is still the view's current task.
   */
  public static class PlaySlideshowTaskFactory {
    /**
     * Every call returns a new Runnable, so a freshly started slideshow makes any task posted
     * earlier fail the identity check in onSlideshowTask.
     */
    public Runnable createTask(final MultiStateOverlayView view) {
      return new Runnable() {
        @Override
        public void run() {
          // Passes the Runnable itself, not the factory, so the view can compare it with its
          // current task.
          view.onSlideshowTask(this);
        }
      };
    }
  }

  @Inject BackgroundExecutor _executor;

  private final Article _article;
  private final MultiStateOverlay _overlay;
  private final IOverlayDataStore _dataStore;
  private final Orientation _orientation;
  private final OverlayFactory _overlayFactory;
  private final ActivityLifecycleService _activityLifecycleService;
  private final PlaySlideshowTaskFactory _taskFactory;
  private final ThreadUtils _threadUtils;
  private final OverlayBindingActionService _bindingService;

  private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
  private final SignalFactory.SignalImpl<Event> _eventSignal;

  /**
   * State ids in slideshow order.
   */
  private final List<String> _stateIds;
  /**
   * Null only when the overlay has no states at all.
   */
  private final String _initialStateId;

  /**
   * Written only by showState. It is volatile because methods such as resetToInitialState and
   * executeAction read it and may run off the UI thread.
   */
  private volatile StateView _stateView = null;
  /**
   * Records whether registerChildrenForBinding was called last, so showState can move the
   * registration from the old state view to the new one.
   */
  private boolean _childrenRegistered = false;

  /**
   * The running slideshow task, or null when the slideshow is not running.
   */
  private Runnable _slideshowTask = null;

  /**
   * The start action waiting for the slideshow to reach its end.
   */
  private ExecutionDelegate _currentExecutionDelegate = null;

  /**
   * Each override does its UI work only when the super call returns true, and reports that same
   * result.
   */
  private final ContentPlayDelegate _playDelegate;
  private final MultiStateLifecycleDelegate _lifecycleDelegate;

  /**
   * Added by startSlideshow and removed by stopSlideshow, so only a running slideshow pauses when
   * the activity pauses.
   */
  private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
    @Override
    public void onDispatch(Activity activity) {
      _playDelegate.pause();
    }
  };

  /**
   * The stop comes first so any posted task finds itself stale. The pending start action is then
   * cancelled, not done, before the initial state is shown.
   */
  private final Runnable _resetRunnable = new Runnable() {
    @Override
    public void run() {
      stopSlideshow();
      cancelPendingStart();
      showState(_initialStateId);
    }
  };

  public MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Context context, Orientation orientation,
      OverlayFactory overlayFactory, ActivityLifecycleService activityLifecycleService, PlaySlideshowTaskFactory taskFactory,
      SignalFactory signalFactory, ThreadUtils threadUtils, OverlayBindingActionService bindingService) {
    super(context);

    // Injected first: the lifecycle delegate below takes the executor.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _article = article;
    _overlay = overlay;
    _dataStore = dataStore;
    _orientation = orientation;
    _overlayFactory = overlayFactory;
    _activityLifecycleService = activityLifecycleService;
    _taskFactory = taskFactory;
    _threadUtils = threadUtils;
    _bindingService = bindingService;

    // Both signals come from the factory. The event signal is created but this class never
    // dispatches on it.
    _propertyChangeSignal = signalFactory.createSignal();
    _eventSignal = signalFactory.createSignal();

    if (_overlay.contentDescriptionForAutomation != null) {
      setContentDescription(_overlay.contentDescriptionForAutomation);
    }

    // The slideshow follows the iteration order of the states map's key set.
    _stateIds = new ArrayList<String>(_overlay.states.keySet());
    // Example: initialStateId "b" with states {a, c} is not a key, so the first id "a" is used.
    // With no states the result is null.
    _initialStateId = (_overlay.initialStateId != null && _overlay.states.containsKey(_overlay.initialStateId))
        ? _overlay.initialStateId : (_stateIds.isEmpty() ? null : _stateIds.get(0));

    _playDelegate = new ContentPlayDelegate() {
      @Override
      public boolean play() {
        if (super.play()) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              startSlideshow();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public boolean pause() {
        if (super.pause()) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              stopSlideshow();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public boolean reset() {
        if (super.reset()) {
          // Reset posts the shared runnable instead of an inline one, so resetToInitialState can
          // post the same work when reset returns false.
          _threadUtils.runOnUiThread(_resetRunnable);
          return true;
        }
        return false;
      }
    };

    // Must be built before the showState call below, which calls bringToCurrentState on it. It
    // also needs _executor, which is already injected by this point.
    _lifecycleDelegate = new MultiStateLifecycleDelegate();

    // A state kept for this overlay wins over the initial one.
    Object storedStateId = _dataStore.retrieveDataForOverlay(_overlay);
    // The cast holds because the stored value is a key of the states map. Example: stored "c" with
    // "c" among the states shows c; an unknown or missing value shows the initial state.
    showState(_overlay.states.containsKey(storedStateId) ? (String) storedStateId : _initialStateId);
  }

  // IOverlayView

  @Override
  public View getView() {
    return this;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public MultiStateOverlay getData() {
    return _overlay;
  }

  @Override
  public Article getArticle() {
    return _article;
  }

  /**
   * Stops the slideshow and shows the initial state again.
   */
  @Override
  public void resetToInitialState() {
    // When reset returns false, the reset work is still posted, so the view always returns to its
    // initial state.
    if (!_playDelegate.reset()) {
      _threadUtils.runOnUiThread(_resetRunnable);
    }
    // StateView posts the children reset to the UI thread itself. It applies to the state view
    // shown at the time of this call.
    if (_stateView != null) {
      _stateView.resetChildrenToInitialState();
    }
  }

  @Override
  public void postInitialize() {
  }

  // IPlayableContent

  @Override
  public IPlayable getPlayDelegate() {
    return _playDelegate;
  }

  // IBindableOverlayView

  @Override
  public Signal<PropertyChange> getPropertyChangeSignal() {
    return _propertyChangeSignal;
  }

  /**
   * This view sends no events of its own.
   */
  @Override
  public Signal<Event> getEventSignal() {
    return _eventSignal;
  }

  /**
   * A match names a state to follow: when it matches and this overlay has a state with the
   * matched value as its id, that state shows.
   */
  @Override
  public void handleMatch(final MatchOverlayBinding matchInfo, boolean isMatching) {
    // A binding that stops matching changes nothing, and a matched value that is not a state id is
    // ignored.
    if (isMatching && _overlay.states.containsKey(matchInfo.valueToMatch)) {
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showState(matchInfo.valueToMatch);
        }
      });
    }
  }

  @Override
  public void registerChildrenForBinding(OverlayBindingActionService service) {
    // The flag is set even before any state view exists, so the first showState registers its
    // children.
    _childrenRegistered = true;
    if (_stateView != null) {
      _stateView.registerChildrenForBinding(service);
    }
  }

  @Override
  public void unregisterChildrenForBinding(OverlayBindingActionService service) {
    _childrenRegistered = false;
    if (_stateView != null) {
      _stateView.unregisterChildrenForBinding(service);
    }
  }

  // IOverlayActionTarget

  /**
   * Start plays the slideshow and is done when it reaches its end (never, for a looping one);
   * Pause and Stop are done at once.
   */
  @Override
  public void executeAction(OverlayAction action, ExecutionDelegate delegate) {
    if (action instanceof StartOverlayAction) {
      // The delegate is swapped under the view's lock, the same lock finishSlideshow and
      // cancelPendingStart use to take it.
      synchronized (this) {
        // A newer start action cancels the one still pending.
        if (_currentExecutionDelegate != null) {
          _currentExecutionDelegate.cancel();
        }
        _currentExecutionDelegate = delegate;
      }
      // When the slideshow is already playing and play returns false, the new delegate just waits
      // for the running slideshow to finish.
      _playDelegate.play();
    } else if (action instanceof PauseOverlayAction) {
      _playDelegate.pause();
      delegate.done();
    } else if (action instanceof StopOverlayAction) {
      // The reset cancels any start action still waiting, through the reset runnable, before this
      // Stop reports done.
      resetToInitialState();
      delegate.done();
    } else {
      // Any other action kind is reported done at once without effect.
      delegate.done();
    }
  }

  // Slideshow

  /**
   * Shows the next state after the interval. A slideshow standing at the last state of an
   * overlay that does not loop starts again from the first.
   */
  private void startSlideshow() {
    // With zero or one state there is nothing to advance to, so the start action is done at once
    // and the play delegate goes back to paused.
    if (_stateIds.size() < 2) {
      finishSlideshow();
      return;
    }

    // Example: states [a, b, c] with no loop and c shown: a shows first, and the first tick moves
    // on to b. A looping overlay at c moves on to a on the first tick instead.
    if (!_overlay.loop && _stateView != null && _stateIds.indexOf(_stateView.getState().id) == _stateIds.size() - 1) {
      showState(_stateIds.get(0));
    }

    _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
    // Replaces any earlier task, so a task still queued from a previous run returns early when it
    // fires.
    _slideshowTask = _taskFactory.createTask(this);
    // The first state change comes one full interval after the start.
    _threadUtils.runOnUiThread(_slideshowTask, _overlay.slideshowInterval);
  }

  private void stopSlideshow() {
    // Clearing the field is what stops the slideshow: a task already posted still runs but fails
    // the identity check.
    _slideshowTask = null;
    _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
  }

  /**
   * The end of a slideshow that does not loop: it stays at the last state, paused, and the start
   * action waiting for it is done.
   */
  private void finishSlideshow() {
    // The delegate's pause posts another stopSlideshow; the call below clears the task at once.
    _playDelegate.pause();
    stopSlideshow();

    ExecutionDelegate delegate;
    // The delegate is taken and cleared under the lock but completed outside it.
    synchronized (this) {
      delegate = _currentExecutionDelegate;
      _currentExecutionDelegate = null;
    }
    if (delegate != null) {
      delegate.done();
    }
  }

  private void cancelPendingStart() {
    ExecutionDelegate delegate;
    synchronized (this) {
      delegate = _currentExecutionDelegate;
      _currentExecutionDelegate = null;
    }
    if (delegate != null) {
      delegate.cancel();
    }
  }

  /**
   * Run by the task of PlaySlideshowTaskFactory. A task that is no longer the current one (the
   * slideshow was stopped or started again) does nothing.
   */
  void onSlideshowTask(Runnable task) {
    // A stale task also does not post itself again, so it ends here.
    if (task != _slideshowTask) {
      return;
    }

    // Example: states [a, b, c], no loop, with a shown: next is 1, so b shows and the task is
    // posted again. The next run gives 2, so c shows and the slideshow finishes.
    int next = _stateIds.indexOf(_stateView.getState().id) + 1;
    // The current state is already the last one, for example after a match jumped there. A looping
    // overlay wraps to 0; otherwise the slideshow finishes without a change.
    if (next == _stateIds.size()) {
      if (!_overlay.loop) {
        finishSlideshow();
        return;
      }
      next = 0;
    }

    showState(_stateIds.get(next));
    if (next == _stateIds.size() - 1 && !_overlay.loop) {
      finishSlideshow();
    } else {
      _threadUtils.runOnUiThread(task, _overlay.slideshowInterval);
    }
  }

  // States

  /**
   * Replaces the shown state. The new state's view is brought to this view's lifecycle state
   * and, while this view's children are registered, registered in place of the old one. A null
   * id (an overlay without states) shows nothing.
   */
  private void showState(String stateId) {
    // Showing the state already shown rebuilds nothing, stores nothing and dispatches nothing.
    if (stateId == null || (_stateView != null && _stateView.getState().id.equals(stateId))) {
      return;
    }

    StateView oldStateView = _stateView;
    // A new view is created every time, so a state shown again gets fresh children.
    _stateView = _overlayFactory.createStateView(getContext(), _article, _overlay.states.get(stateId), _dataStore, _orientation);
    // The new view is added above the old one before the old one is torn down and removed.
    addView(_stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    if (oldStateView != null) {
      if (_childrenRegistered) {
        oldStateView.unregisterChildrenForBinding(_bindingService);
      }
      // Focus is dropped before the old view unloads, in the same order the lifecycle itself
      // takes.
      if (oldStateView.getLifecycleDelegate().isFocused()) {
        oldStateView.getLifecycleDelegate().onUnfocus();
      }
      oldStateView.getLifecycleDelegate().onExitFar();
      removeView(oldStateView);
    }

    // The new view gets this view's load stage and focus only after the old one has unloaded.
    _lifecycleDelegate.bringToCurrentState(_stateView.getLifecycleDelegate());
    if (_childrenRegistered) {
      _stateView.registerChildrenForBinding(_bindingService);
    }

    // Storing the id lets the constructor of a view built again for this overlay resume at this
    // state.
    _dataStore.storeDataForOverlay(_overlay, stateId);
    dispatchState();
  }

  private void dispatchState() {
    // Nothing is dispatched while no state is shown.
    if (_stateView != null) {
      PropertyChange change = new PropertyChange();
      change.name = STATE_PROPERTY;
      change.value = _stateView.getState().id;
      change.view = this;
      _propertyChangeSignal.dispatch(change);
    }
  }

  /**
   * Passes every lifecycle call on to the shown state. Auto-start plays the slideshow, and losing
   * the focus returns the overlay to its initial state.
   */
  private class MultiStateLifecycleDelegate extends OverlayLifecycleDelegate {

    MultiStateLifecycleDelegate() {
      // Passes the overlay's auto-start settings and the injected executor to the base delegate.
      super(MultiStateOverlayView.this, _bindingService, _overlay.autoStart, _overlay.autoStartDelay, _executor);
    }

    /**
     * Gives a newly shown state the lifecycle state and focus of this view.
     */
    void bringToCurrentState(IContentLifecycle stateLifecycle) {
      // Any other lifecycle state leaves the new state view unloaded.
      if (_state == IContentLifecycle.LifecycleState.IN_VIEW) {
        stateLifecycle.onInView();
      } else if (_state == IContentLifecycle.LifecycleState.NEAR) {
        stateLifecycle.onNear(_subPriority);
      } else if (_state == IContentLifecycle.LifecycleState.FAR) {
        stateLifecycle.onFar(_subPriority);
      }
      if (_isFocused) {
        stateLifecycle.onFocus();
      }
    }

    @Override
    public void onInView() {
      super.onInView();
      // The state view is null only for an overlay without states.
      if (_stateView != null) {
        _stateView.getLifecycleDelegate().onInView();
      }
      // Match bindings registered while this view was loading learn the current state.
      dispatchState();
    }

    @Override
    public void onNear(LoadSubPriority priority) {
      super.onNear(priority);
      if (_stateView != null) {
        _stateView.getLifecycleDelegate().onNear(priority);
      }
    }

    @Override
    public void onFar(LoadSubPriority priority) {
      super.onFar(priority);
      if (_stateView != null) {
        _stateView.getLifecycleDelegate().onFar(priority);
      }
    }

    @Override
    public void onExitFar() {
      super.onExitFar();
      // The slideshow is paused when the view unloads.
      _playDelegate.pause();
      if (_stateView != null) {
        _stateView.getLifecycleDelegate().onExitFar();
      }
    }

    @Override
    public void onFocus() {
      super.onFocus();
      if (_stateView != null) {
        _stateView.getLifecycleDelegate().onFocus();
      }
    }

    @Override
    public void onUnfocus() {
      super.onUnfocus();
      // The reset posts its swap, so the unfocus below reaches the state view shown now. A later
      // swap sends no unfocus to it, because showState unfocuses an old view only when it is still
      // focused.
      resetToInitialState();
      if (_stateView != null) {
        _stateView.getLifecycleDelegate().onUnfocus();
      }
    }

    @Override
    public void onAutoStart() {
      // Auto-start plays without a start action, so a finished slideshow has no delegate to
      // complete.
      _playDelegate.play();
    }

    @Override
    public boolean isReadyToDisplay() {
      return true;
    }
  }
}
