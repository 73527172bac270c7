/*
 * Supplies the three @Inject fields of ScrollableFrameOverlayView through Dagger's binding graph.
 * attach looks up a binding for each dependency by its key string, getDependencies reports those
 * bindings as member-injection dependencies, and injectMembers copies each binding's current value
 * into the matching package-visible field. attach must run before the other two methods, because
 * the binding fields stay null until it does.
 */
package com.valnezo.cosmicoriginsandroid.content.overlays;

import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the @Inject-annotated members of {@link ScrollableFrameOverlayView}.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;

  public ScrollableFrameOverlayView$$InjectAdapter() {
    // With no provide key, this binding can only be reached through the members key given here, so
    // it injects an existing view and never constructs one.
    super(null, "members/com.valnezo.cosmicoriginsandroid.content.overlays.ScrollableFrameOverlayView", NOT_SINGLETON, ScrollableFrameOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory", ScrollableFrameOverlayView.class);
    _overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils", ScrollableFrameOverlayView.class);
  }

  /**
   * Adds the bindings needed for member injection to the given set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
  }

  /**
   * Injects any member fields annotated with @Inject.
   */
  @Override public void injectMembers(ScrollableFrameOverlayView object) {
    // Values are read when injection happens. The view's constructor calls inject before it reads
    // any of these fields.
    object._viewFactory = _viewFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
  }

}
