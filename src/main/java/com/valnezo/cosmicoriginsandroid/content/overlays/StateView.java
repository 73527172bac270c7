/*
 * Builds its children once, in the constructor, from the state's portrait or landscape list. It
 * keeps the content of each placed child in insertion order and passes every lifecycle call on to
 * all of them. The same children are registered with, and unregistered from, the binding service
 * on request, and their reset is posted to the UI thread. MultiStateOverlayView creates one of
 * these each time a state is shown and drives it through these methods.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.content.IPlayableContent;
import com.valnezo.cosmicoriginsandroid.content.LoadPriority;
import com.valnezo.cosmicoriginsandroid.content.LoadSubPriority;
import com.valnezo.cosmicoriginsandroid.content.delegates.ContentLifecycleDelegate;
import com.valnezo.cosmicoriginsandroid.content.delegates.IContentLifecycle;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.MultiStateOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one state of a multi-state overlay: the state's child overlays for the orientation, placed
 * at their bounds (relative to the multi-state overlay), the first child at the bottom. Lifecycle
 * calls go to every child; the view itself counts as ready at once, like a scrollable frame, while
 * its children load.
 */
public class StateView extends FrameLayout implements IContent {

  private final Article _article;
  /**
   * Exposed through getState; its id is what MultiStateOverlayView compares and dispatches.
   */
  private final MultiStateOverlay.State _state;
  private final ThreadUtils _threadUtils;

  /**
   * The content of each child overlay that has a view, in drawing order.
   */
  private final Map<Overlay, IContent> _children = new LinkedHashMap<Overlay, IContent>();

  private final ContentLifecycleDelegate _lifecycleDelegate;

  StateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils) {
    super(context);

    _article = article;
    _state = state;
    _threadUtils = threadUtils;

    // Every orientation other than PORTRAIT uses the landscape children.
    for (Overlay child : (orientation == Orientation.PORTRAIT ? state.portraitChildren : state.landscapeChildren)) {
      IContent content = overlayFactory.contentForOverlay(article, child, dataStore, orientation, context);
      Rect bounds = folioViewUtils.getCurrentOverlayBounds(child, orientation);

      // Unsupported overlays and overlays without bounds for this orientation are left out.
      if (content == null || bounds == null) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "StateView: skipping child %s of state %s", child.id, state.id);
        continue;
      }

      // Example: bounds left 10, top 20, right 110, bottom 70 give a 100 by 50 child placed by
      // margins 10 and 20.
      LayoutParams params = new LayoutParams(bounds.width(), bounds.height());
      params.leftMargin = bounds.left;
      params.topMargin = bounds.top;
      addView(content.getView(), params);
      // Only children that were placed go into the map, so lifecycle calls and binding
      // registration skip any child left out above.
      _children.put(child, content);
    }

    // Created after the loop, so every fan-out covers all the placed children. The base call runs
    // first in each method, then the children.
    _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY) {
      @Override
      public void onInView() {
        super.onInView();
        for (IContent content : _children.values()) {
          content.getLifecycleDelegate().onInView();
        }
      }

      @Override
      public void onNear(LoadSubPriority subPriority) {
        super.onNear(subPriority);
        for (IContent content : _children.values()) {
          content.getLifecycleDelegate().onNear(subPriority);
        }
      }

      @Override
      public void onFar(LoadSubPriority subPriority) {
        super.onFar(subPriority);
        for (IContent content : _children.values()) {
          content.getLifecycleDelegate().onFar(subPriority);
        }
      }

      /**
       * Children unload, and playing children (videos) go back to their start.
       */
      @Override
      public void onExitFar() {
        super.onExitFar();
        for (IContent content : _children.values()) {
          content.getLifecycleDelegate().onExitFar();
          // The play reset follows the unload, so a child shown again starts from its beginning.
          if (content instanceof IPlayableContent) {
            ((IPlayableContent) content).getPlayDelegate().reset();
          }
        }
      }

      @Override
      public void onFocus() {
        super.onFocus();
        for (IContent content : _children.values()) {
          content.getLifecycleDelegate().onFocus();
        }
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        for (IContent content : _children.values()) {
          content.getLifecycleDelegate().onUnfocus();
        }
      }

      @Override
      public boolean isReadyToDisplay() {
        // Reports ready without waiting for its children.
        return true;
      }
    };
  }

  MultiStateOverlay.State getState() {
    return _state;
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  /**
   * Children that are overlay views are registered, so bindings and actions can name them.
   */
  void registerChildrenForBinding(OverlayBindingActionService service) {
    for (Map.Entry<Overlay, IContent> child : _children.entrySet()) {
      if (child.getValue() instanceof IOverlayView) {
        // Keyed by article and child overlay model, the same pair unregisterChildrenForBinding
        // passes.
        service.registerOverlay(_article, child.getKey(), child.getValue().getView());
      }
    }
  }

  void unregisterChildrenForBinding(OverlayBindingActionService service) {
    for (Map.Entry<Overlay, IContent> child : _children.entrySet()) {
      if (child.getValue() instanceof IOverlayView) {
        service.unregisterOverlay(_article, child.getKey());
      }
    }
  }

  /**
   * Posted to the UI thread, since actions may ask for it from any thread.
   */
  void resetChildrenToInitialState() {
    _threadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Children that are content but not overlay views are not reset.
        for (IContent content : _children.values()) {
          if (content instanceof IOverlayView) {
            ((IOverlayView) content).resetToInitialState();
          }
        }
      }
    });
  }
}
