/*
 * Extends the base content lifecycle for overlays. While the overlay is in view, near or far it
 * keeps it registered with an optional binding service, and it unregisters on exit from far. On
 * entering view it can schedule an auto-start through a DelayedStarter, which runs inline, on the
 * supplied executor, or after waiting on its own monitor for the delay. Moving near, far or out
 * cancels a pending starter, and a starter calls onAutoStart only if it then finds the state
 * IN_VIEW and the content focused. A binding service requires the content's view to implement
 * IOverlayView.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.content.LoadPriority;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.delegates.ContentLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.model.Article;

import java.util.concurrent.Executor;

/**
 *  Manages the lifecycle of the overlay content, with optional auto-start
 *  and registration with the binding service.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
  /**
   * Null disables registration. Only the constructors taking a bindingService set it, and the
   * two-argument one also turns auto-start off.
   */
  private OverlayBindingActionService _bindingService;
  private boolean _autoStart;
  /**
   * Milliseconds, as passed to Object.wait; zero or negative means start without waiting.
   */
  private int _autoStartDelay;
  /**
   * With a delay of zero or less, a null executor means the starter runs on the calling thread. A
   * positive delay is always submitted here, so the executor must then be non-null.
   */
  private Executor _executor;
  /**
   * onInView creates a starter only while this is null, and onUnfocus clears it so a later
   * onInView can schedule again.
   */
  private DelayedStarter _starter;

  /**
   * Defaults are no binding service, auto-start on, no delay, and run inline.
   */
  public OverlayLifecycleDelegate(IContent content) {
    this(content, null, true, 0, null);
  }

  public OverlayLifecycleDelegate(IContent content, boolean autoStart) {
    this(content, null, autoStart, 0,  null);
  }

  public OverlayLifecycleDelegate(IContent content, int autoStartDelay, Executor executor) {
    this(content, null, true, autoStartDelay, executor);
  }

  public OverlayLifecycleDelegate(IContent content, boolean autoStart, int autoStartDelay, Executor executor) {
    this(content, null, autoStart, autoStartDelay, executor);
  }

  public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService) {
    this(content, bindingService, false, 0, null);
  }

  public OverlayLifecycleDelegate(IContent content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor) {
    super(content, LoadPriority.ContentType.OVERLAY);
    _bindingService = bindingService;
    _autoStart = autoStart;
    _autoStartDelay = autoStartDelay;
    _executor = executor;
  }

  // Auto-Start handler after inview and delay has elapsed
  public void onAutoStart() {
  }

  // Cancels any pending delayed start operation
  public void manuallyStart() {
    if( _state != IContentLifecycle.LifecycleState.IN_VIEW )
      throw new IllegalStateException("Overlay must be InView in order to start");
    // Cancelling a pending starter keeps onAutoStart from firing later, after the manual start.
    if(_starter != null)  _starter.cancel();
  }

  @Override
  public void onInView() {
    registerWithBindingService();
    super.onInView();
    // With no executor and no delay, run() executes synchronously here, so onAutoStart can fire
    // before onInView returns if the inherited state is already IN_VIEW and the content is
    // focused.
    if(_autoStart && _starter == null) {
      if(_autoStartDelay <= 0) {
        _starter = new DelayedStarter(0);
        if(_executor != null) {
          _executor.execute(_starter);
        } else {
          _starter.run();
        }
      } else {
        _starter = new DelayedStarter(_autoStartDelay);
        _executor.execute(_starter);
      }
    }
  }

  @Override
  public void onNear(LoadSubPriority priority) {
    // Registration is repeated on each in-view, near and far transition, so the binding service
    // may see the same overlay registered several times.
    registerWithBindingService();
    super.onNear(priority);
    // The starter is cancelled but _starter stays set, so a later onInView schedules nothing new
    // until onUnfocus clears it.
    if(_starter!= null) _starter.cancel();
  }

  @Override
  public void onFar(LoadSubPriority priority) {
    registerWithBindingService();
    super.onFar(priority);
    if(_starter!= null) _starter.cancel();
  }

  @Override
  public void onExitFar() {
    super.onExitFar();
    if(_starter!= null) _starter.cancel();
    unregisterWithBindingService();
  }

  @Override
  public void onUnfocus() {
    super.onUnfocus();
    _starter = null;
  }

  // Auto Starter....
  private class DelayedStarter implements Runnable {
    /**
     * _delay is fixed at construction, and _canceled only ever goes from false to true.
     */
    private int _delay;
    private boolean _canceled = false;

    public DelayedStarter(int delay) {
      _delay = delay;
    }

    @Override
    public synchronized void run() {
      if(_delay > 0) {
        try {
          wait(_delay);
        } catch(InterruptedException e) {}
      }
      // Checking after the wait means a starter that outlasts a state change or a cancel does
      // nothing.
      if(!_canceled  && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
        onAutoStart();
      }
    }

    /**
     * cancel can take the lock while run is waiting, because wait releases it. For example, cancel
     * 100 ms into a 500 ms delay ends the wait then and skips onAutoStart.
     */
    public synchronized void cancel() {
      _canceled = true;
      notifyAll();
    }
  }

  // Helpers for Binding Service

  private void registerWithBindingService() {
    // The content's view must implement IOverlayView, or these casts throw ClassCastException.
    if( _bindingService != null ) {
      // Cast through interfaces to get to Article and Overlay data objects
      Article article = ((IOverlayView)_content.getView()).getArticle();
      Overlay overlay = ((IOverlayView)_content.getView()).getData();
      _bindingService.registerOverlay(article, overlay, _content.getView() );
    }
  }

  private void unregisterWithBindingService() {
    // Unregistering uses the same article and overlay lookup as registration, so the same
    // IOverlayView requirement applies.
    if( _bindingService != null ) {
      Article article = ((IOverlayView)_content.getView()).getArticle();
      Overlay overlay = ((IOverlayView)_content.getView()).getData();
      _bindingService.unregisterOverlay(article, overlay );
    }
  }
}
