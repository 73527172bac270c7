package com.valnezo.cosmicoriginsandroid.folioview.model;

import com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation for
 * {@code com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel}.
 *
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;

  public FolioViewModel$$InjectAdapter() {
    // The third argument true marks this binding singleton, matching @Singleton on FolioViewModel.
    super("com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", "members/com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
  }

  /**
   * Used internally to retrieve injection dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // A constructor dependency, so it goes into getBindings rather than injectMembersBindings.
    getBindings.add(bindingService);
  }

  /**
   * Returns a fully-injected instance of this {@code @Inject}-annotated
   * class.
   */
  @Override
  public FolioViewModel get() {
    // No injectMembers step follows, because FolioViewModel receives its only dependency through
    // the constructor.
    FolioViewModel result = new FolioViewModel(bindingService.get());
    return result;
  }

}
