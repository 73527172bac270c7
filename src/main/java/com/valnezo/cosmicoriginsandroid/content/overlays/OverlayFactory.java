/*
 * Turns a folio Overlay model into the view that renders it. contentForOverlay picks a builder by
 * the overlay's concrete type, and each builder constructs a specific overlay view, passing in the
 * injected services that view needs. Hyperlink overlays are rewritten into a synthetic
 * ButtonOverlay with a click binding and then take the same path as real buttons. Multi-state
 * views receive this factory itself, and createStateView builds a StateView for a given state, so
 * those views can call back into it. Orientation selects the portrait or landscape assets and
 * bounds throughout.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import com.valnezo.cosmicoriginsandroid.content.AssetView;
import com.valnezo.cosmicoriginsandroid.content.CrossfadeView;
import com.valnezo.cosmicoriginsandroid.content.IContent;
import com.valnezo.cosmicoriginsandroid.content.LoadPriority;
import com.valnezo.cosmicoriginsandroid.content.RendererFactory;
import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;
import com.valnezo.cosmicoriginsandroid.content.overlays.web.WebOverlayView;
import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.ButtonOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.HyperlinkOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.ImageOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.MultiStateOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.OpenLinkAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.PdfAsset;
import com.valnezo.cosmicoriginsandroid.foliomodel.RasterAsset;
import com.valnezo.cosmicoriginsandroid.foliomodel.ScrollableFrameOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.VideoOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.WebviewOverlay;
import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.folioview.model.VideoOverlayViewModel;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.pdf.PdfManager;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.ActivityLifecycleService;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared per object graph, so the same injected services are passed to each
 * overlay view it builds.
 */
@Singleton
public class OverlayFactory {

  /**
   * Filled by OverlayFactory$$InjectAdapter after construction, and the builder methods below
   * assume these are set.
   */
  @Inject BitmapFactory _bitmapFactory;
  @Inject PdfManager _pdfManager;
  @Inject FolioViewModel _folioViewModel;
  @Inject ThreadUtils _threadUtils;
  @Inject SignalFactory _signalFactory;
  @Inject ActivityLifecycleService _activityLifecycleService;
  @Inject FolioViewUtils _folioViewUtils;
  @Inject OverlayBindingActionService _bindingService;
  @Inject RendererFactory _rendererFactory;

  /**
   * The checks are ordered, so an overlay that is an instance of more than one listed type takes
   * the first matching branch. Any other overlay type, or a null overlay, yields null, so callers
   * must handle a null result.
   */
  public IContent contentForOverlay(Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation, Context context) {
    if(overlay instanceof ImageOverlay) {
      return contentForImageOverlay(article, (ImageOverlay)overlay, orientation, context);
    } else if (overlay instanceof HyperlinkOverlay) {
      return contentForHyperlinkOverlay(article, (HyperlinkOverlay)overlay, dataStore, orientation, context);
    } else if (overlay instanceof MultiStateOverlay) {
      return contentForContainerOverlay(article, (MultiStateOverlay)overlay, dataStore, orientation, context);
    } else if (overlay instanceof ButtonOverlay) {
      return contentForButtonOverlay(article, (ButtonOverlay)overlay, dataStore, orientation, context);
    } else if (overlay instanceof WebviewOverlay) {
      return contentForWebViewOverlay((WebviewOverlay)overlay, dataStore, orientation, context);
    } else if (overlay instanceof VideoOverlay) {
      return contentForVideoOverlay(article, (VideoOverlay)overlay, orientation, context);
    } else if (overlay instanceof ScrollableFrameOverlay) {
      return contentForScrollableFrameOverlay(article, (ScrollableFrameOverlay)overlay, orientation, context);
    }

    return null;
  }

  /**
   * Raster assets render in a single AssetView. PDF assets render in a CrossfadeView that stacks
   * an optional thumbnail with two views of the same PDF asset, whose renderers differ only in the
   * last boolean passed to rendererForPdfAsset. Any other asset type, including null, returns
   * null.
   */
  private IContent contentForImageOverlay(Article article, ImageOverlay overlay, Orientation orientation, Context context) {

    // Load the view content for the image
    IContent content = null;

    Asset asset, pdfThumbnail;
    // Any orientation other than PORTRAIT, including null, falls through to the landscape asset
    // and thumbnail.
    if (orientation == Orientation.PORTRAIT) {
      asset = overlay.portraitAsset;
      pdfThumbnail = overlay.portraitPdfThumbnail;
    } else {
      asset = overlay.landscapeAsset;
      pdfThumbnail = overlay.landscapePdfThumbnail;
    }
    if ( asset instanceof RasterAsset) {
      AssetView view = new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset, LoadPriority.ContentType.OVERLAY);

      // If content description is set, then apply on the view
      if(overlay.contentDescriptionForAutomation != null) {
        view.setContentDescription(overlay.contentDescriptionForAutomation);
      }
      content = view;
    } else if ( asset instanceof PdfAsset) {
      ImageOverlayView thumbnailView = null;

      // The thumbnail is optional; when it is absent, CrossfadeView receives null in its first
      // slot.
      if(pdfThumbnail != null) {
        // The thumbnail uses the ordinary asset renderer, not the PDF renderer.
        thumbnailView = new ImageOverlayView(context, article, overlay, pdfThumbnail, orientation, _rendererFactory.rendererForAsset(article, pdfThumbnail));
      }

      ImageOverlayView imageView = new ImageOverlayView(context, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false));

      ImageOverlayView pdfView = new ImageOverlayView(context, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true));

      // The three views are passed by position as thumbnail, image and pdf, so their order
      // matters.
      CrossfadeView crossfade = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, thumbnailView, imageView, pdfView);
      // If content description is set, then apply on the view
      if(overlay.contentDescriptionForAutomation != null) {
        crossfade.setContentDescription(overlay.contentDescriptionForAutomation);
      }
      content = crossfade;
    }

    return content;
  }


  /**
   * Builds a ButtonOverlay with the same id, bounds and automation description, whose single click
   * binding opens overlay.uri using the overlay's navigation-confirmation setting. It is then
   * rendered exactly like a real button.
   */
  private ButtonOverlayView contentForHyperlinkOverlay(final Article article, HyperlinkOverlay overlay, IOverlayDataStore datastore, Orientation orientation, Context context) {
    // Create a clickable pseudo-button from a static hyperlink overlay

    ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
    buttonOverlay.portraitBounds = overlay.portraitBounds;
    buttonOverlay.landscapeBounds = overlay.landscapeBounds;
    buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

    OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
    binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation);
    buttonOverlay.bindings.add(binding);

    // Asset size comes only from the current orientation's bounds, yet the same RasterAsset fills
    // both the portrait and landscape slots. For example, portrait bounds of 200x80 give one
    // 200x80 asset used for both orientations. These bounds must be non-null whenever either state
    // URI is set, because width() and height() are called on them.
    Rect bounds = (orientation == Orientation.PORTRAIT) ? overlay.portraitBounds : overlay.landscapeBounds;
    if (overlay.upStateAssetUri != null) {
      buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(),bounds.height()));
    }
    if (overlay.downStateAssetUri != null) {
      buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(),bounds.height()));
    }

    return contentForButtonOverlay(article, buttonOverlay, datastore, orientation, context);
  }

  private ButtonOverlayView contentForButtonOverlay(Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation, Context context) {
    return new ButtonOverlayView(article, overlay, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils);
  }

  private MultiStateOverlayView contentForContainerOverlay(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation, Context context) {
    // A new PlaySlideshowTaskFactory is created for each view, while this factory and the injected
    // services are shared.
    return new MultiStateOverlayView(article, overlay, dataStore, context, orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
  }

  private VideoOverlayView contentForVideoOverlay(Article article, VideoOverlay overlay, Orientation orientation, Context context) {
    // The cast assumes the view model returned for a VideoOverlay is a VideoOverlayViewModel;
    // otherwise this throws ClassCastException.
    VideoOverlayViewModel viewModel = (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay);
    return new VideoOverlayView(context, article, viewModel, orientation);
  }

  private WebOverlayView contentForWebViewOverlay(WebviewOverlay overlay, IOverlayDataStore dataStore, Orientation orientation, Context context) {
        return new WebOverlayView(overlay, dataStore, context);
  }

  private ScrollableFrameOverlayView contentForScrollableFrameOverlay(Article article, ScrollableFrameOverlay overlay, Orientation orientation, Context context) {
    return new ScrollableFrameOverlayView(context, article, overlay, orientation);
  }

  /**
   * Package-private hook that lets views in this package build StateViews without holding
   * FolioViewUtils or ThreadUtils themselves.
   */
  StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation) {
    return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils);
  }
}
