/*
 * Turns one ButtonOverlay into up to three stacked AssetViews for the current orientation and
 * shows one of them, chosen from two flags. _isPressed is set by the gesture listener on the UI
 * thread. _isSelected is set by handleMatch from any thread and kept in the overlay data store, so
 * it outlives this view. Every flag change ends in updateShownAsset. A confirmed single tap
 * dispatches a CLICK event on the event signal. The lifecycle delegate forwards all lifecycle
 * calls to every asset view, and readiness follows the normal view alone.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.content.AssetView;
import com.valnezo.cosmicoriginsandroid.content.LoadPriority;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.RendererFactory;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.IBindableOverlayView;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.ButtonOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.MatchOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnDoubleTapListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.HasOnGestureListener;
import com.valnezo.cosmicoriginsandroid.folioview.gesture.OnGestureListener;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A tappable overlay. A tap sends a CLICK event, which the binding service turns into the actions
 * of the bindings listening to it. The image shown follows the button's state: the down asset
 * while a finger is on it, the selected asset while a match binding matches, otherwise the normal
 * asset; a state without an asset shows the normal one. A button without assets (a hyperlink) is
 * an invisible tap area.
 */
public class ButtonOverlayView extends FrameLayout implements IBindableOverlayView, HasOnGestureListener, HasOnDoubleTapListener {

  private final Article _article;
  private final ButtonOverlay _overlay;
  /**
   * Holds the selection across views of this overlay: TRUE while matching, null otherwise.
   */
  private final IOverlayDataStore _dataStore;
  /**
   * Moves the image changes made by handleMatch onto the UI thread.
   */
  private final ThreadUtils _threadUtils;

  private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
  /**
   * Carries the CLICK events made by click.
   */
  private final SignalFactory.SignalImpl<Event> _eventSignal;

  /**
   * One view per state asset; null where the state has no asset.
   */
  private final AssetView _normalView;
  private final AssetView _downView;
  private final AssetView _selectedView;
  /**
   * The non-null views among the three, in creation order: normal, down, selected. Lifecycle
   * forwarding and the visibility loop both go over this list.
   */
  private final List<AssetView> _assetViews = new ArrayList<AssetView>();

  private boolean _isPressed = false;
  private boolean _isSelected = false;

  private final OverlayLifecycleDelegate _lifecycleDelegate;

  private final Runnable _updateAssetRunnable = new Runnable() {
    @Override
    public void run() {
      updateShownAsset();
    }
  };

  public ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Context context, Orientation orientation,
      OverlayBindingActionService bindingService, RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils) {
    super(context);

    _article = article;
    _overlay = overlay;
    _dataStore = dataStore;
    _threadUtils = threadUtils;

    _propertyChangeSignal = signalFactory.createSignal();
    _eventSignal = signalFactory.createSignal();

    if (_overlay.contentDescriptionForAutomation != null) {
      setContentDescription(_overlay.contentDescriptionForAutomation);
    }

    boolean portrait = (orientation == Orientation.PORTRAIT);
    // Created in this order, so the FrameLayout stacks the selected view on top; only one is
    // visible at a time, so the order does not change what shows.
    _normalView = createAssetView(portrait ? overlay.portraitNormalAsset : overlay.landscapeNormalAsset, rendererFactory);
    _downView = createAssetView(portrait ? overlay.portraitDownAsset : overlay.landscapeDownAsset, rendererFactory);
    _selectedView = createAssetView(portrait ? overlay.portraitSelectedAsset : overlay.landscapeSelectedAsset, rendererFactory);

    // The selection a match binding gave an earlier view of this overlay is kept in the store.
    _isSelected = Boolean.TRUE.equals(_dataStore.retrieveDataForOverlay(_overlay));

    // Each override runs super first, then forwards the call to every asset view, hidden ones
    // included, so the down and selected images load along with the normal one.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService) {
      @Override
      public void onInView() {
        super.onInView();
        for (AssetView view : _assetViews) {
          view.getLifecycleDelegate().onInView();
        }
      }

      @Override
      public void onNear(LoadSubPriority priority) {
        super.onNear(priority);
        for (AssetView view : _assetViews) {
          view.getLifecycleDelegate().onNear(priority);
        }
      }

      @Override
      public void onFar(LoadSubPriority priority) {
        super.onFar(priority);
        for (AssetView view : _assetViews) {
          view.getLifecycleDelegate().onFar(priority);
        }
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        for (AssetView view : _assetViews) {
          view.getLifecycleDelegate().onExitFar();
        }
      }

      @Override
      public void onFocus() {
        super.onFocus();
        for (AssetView view : _assetViews) {
          view.getLifecycleDelegate().onFocus();
        }
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        for (AssetView view : _assetViews) {
          view.getLifecycleDelegate().onUnfocus();
        }
      }
    };

    // Ready with its normal image; at once when it has none.
    if (_normalView != null) {
      // The overlay's readiness copies the normal view's readiness in both directions; the down
      // and selected views do not affect it.
      _normalView.getLifecycleDelegate().addOnReadyToDisplayChangedListener(new IContentLifecycle.OnReadyToDisplayChangedListener() {
        @Override
        public void onReadyToDisplayChanged(IContentLifecycle lifecycle, boolean isReadyToDisplay) {
          _lifecycleDelegate.setReadyToDisplay(isReadyToDisplay);
        }
      });
    } else {
      _lifecycleDelegate.setReadyToDisplay(true);
    }

    // Runs once here so the first frame already reflects the stored selection.
    updateShownAsset();
  }

  private AssetView createAssetView(Asset asset, RendererFactory rendererFactory) {
    // A state with no asset gets no view and no child; updateShownAsset tests for this null.
    if (asset == null) {
      return null;
    }
    // Overlay priority puts these renders after pages in the same lifecycle state.
    AssetView view = new AssetView(getContext(), rendererFactory.rendererForAsset(_article, asset), asset, LoadPriority.ContentType.OVERLAY);
    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    _assetViews.add(view);
    return view;
  }

  /**
   * Runs on the UI thread.
   */
  private void updateShownAsset() {
    AssetView shown = _normalView;
    // Pressed wins over selected. With all three assets, pressed and selected shows down. Pressed
    // with no down asset, but selected, shows selected. With no normal asset and neither flag set,
    // shown is null and every view is hidden, leaving only the tap area.
    if (_isPressed && _downView != null) {
      shown = _downView;
    } else if (_isSelected && _selectedView != null) {
      shown = _selectedView;
    }

    for (AssetView view : _assetViews) {
      view.setVisibility(view == shown ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void setPressedState(boolean isPressed) {
    // Only a real change redraws, so repeated down or up callbacks cost nothing.
    if (_isPressed != isPressed) {
      _isPressed = isPressed;
      updateShownAsset();
    }
  }

  private void click() {
    // The event carries this view as its source.
    Event event = new Event();
    event.type = OnEventOverlayBinding.Type.CLICK;
    event.view = this;
    _eventSignal.dispatch(event);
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
  public ButtonOverlay getData() {
    return _overlay;
  }

  @Override
  public Article getArticle() {
    return _article;
  }

  /**
   * Lets go of a press; the selection belongs to the match bindings and stays.
   */
  @Override
  public void resetToInitialState() {
    setPressedState(false);
  }

  @Override
  public void postInitialize() {
  }

  // IBindableOverlayView

  @Override
  public Signal<PropertyChange> getPropertyChangeSignal() {
    return _propertyChangeSignal;
  }

  @Override
  public Signal<Event> getEventSignal() {
    return _eventSignal;
  }

  /**
   * The button shows as selected while the match holds. The signal may dispatch on any thread, so
   * the image changes on the UI thread.
   */
  @Override
  public void handleMatch(MatchOverlayBinding matchInfo, boolean isMatching) {
    // The flag is set on the calling thread and the image update is posted; the shared runnable
    // reads the flag when it runs, so the latest match wins.
    _isSelected = isMatching;
    // Storing null on a failed match clears the entry, so a new view of this overlay starts
    // unselected.
    _dataStore.storeDataForOverlay(_overlay, isMatching ? Boolean.TRUE : null);
    _threadUtils.runOnUiThread(_updateAssetRunnable);
  }

  /**
   * A button has no overlays inside it.
   */
  @Override
  public void registerChildrenForBinding(OverlayBindingActionService service) {
  }

  /**
   * Nothing to undo, since nothing was registered.
   */
  @Override
  public void unregisterChildrenForBinding(OverlayBindingActionService service) {
  }

  // HasOnGestureListener, HasOnDoubleTapListener

  private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      // Down shows the pressed image at once, before any tap is confirmed.
      setPressedState(true);
      return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
      setPressedState(false);
      // Up only lets go of the press and returns false; the click comes from onSingleTapConfirmed.
      return false;
    }

    @Override
    public void onCancel() {
      // A cancelled gesture ends the press too, so the down image never stays shown.
      setPressedState(false);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A click fires only on a confirmed single tap, so a double tap sends no CLICK.
      click();
      return true;
    }
  };

  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    // The same listener object serves both roles; this role is the one that delivers
    // onSingleTapConfirmed.
    return _gestureListener;
  }
}
