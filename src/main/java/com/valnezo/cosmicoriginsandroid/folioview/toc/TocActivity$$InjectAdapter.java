package com.valnezo.cosmicoriginsandroid.folioview.toc;

import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation for
 * {@code com.valnezo.cosmicoriginsandroid.folioview.toc.TocActivity}.
 *
 */
public final class TocActivity$$InjectAdapter extends Binding<TocActivity> implements Provider<TocActivity>, MembersInjector<TocActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FolioViewModel> _viewModel;
  private Binding<DpsActivity> supertype;

  public TocActivity$$InjectAdapter() {
    // Not a singleton, so each get() builds a new TocActivity.
    super("com.valnezo.cosmicoriginsandroid.folioview.toc.TocActivity", "members/com.valnezo.cosmicoriginsandroid.folioview.toc.TocActivity", false, TocActivity.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", TocActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", TocActivity.class);
    // Requests the DpsActivity member binding so the superclass's injected fields are filled as
    // well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.DpsActivity", TocActivity.class, false, true);
  }

  /**
   * Used internally to retrieve injection dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member dependencies, because TocActivity is built with its no-argument
    // constructor.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this {@code @Inject}-annotated
   * class.
   */
  @Override
  public TocActivity get() {
    // The constructor already injects through the application graph, and injectMembers then sets
    // the same fields again.
    TocActivity result = new TocActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields
   * in the given instance, satisfying its dependencies.
   */
  @Override
  public void injectMembers(TocActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._viewModel = _viewModel.get();
    // This class's own fields are set first, then the superclass's members through supertype.
    supertype.injectMembers(object);
  }

}
