/*
 * Supplies TocFragment instances to the Dagger graph and fills in their three @Inject fields.
 * attach asks the Linker for bindings keyed by the fully qualified names of FolioViewModel,
 * NavigationController and FolioViewUtils. getDependencies reports these bindings as
 * members-injection dependencies. get builds a fragment with the no-argument constructor and then
 * calls injectMembers, which copies each binding's value into the fragment's package-visible
 * field. attach must run before get or injectMembers, because the binding fields stay null until
 * it does.
 */
package com.valnezo.cosmicoriginsandroid.folioview.toc;

import com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation for
 * {@code com.valnezo.cosmicoriginsandroid.folioview.toc.TocFragment}.
 *
 */
public final class TocFragment$$InjectAdapter extends Binding<TocFragment> implements Provider<TocFragment>, MembersInjector<TocFragment> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocFragment$$InjectAdapter() {
    // The first key lets the graph provide TocFragment and the second names its members injection.
    // false marks the binding as not singleton, so each get creates a new fragment.
    super("com.valnezo.cosmicoriginsandroid.folioview.toc.TocFragment", "members/com.valnezo.cosmicoriginsandroid.folioview.toc.TocFragment", false, TocFragment.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void attach(Linker linker) {
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel", TocFragment.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController", TocFragment.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.folioview.controller.FolioViewUtils", TocFragment.class);
  }

  /**
   * Used internally to retrieve injection dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are added to injectMembersBindings rather than getBindings, because they are set
    // on fields after construction instead of being passed to a constructor.
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  /**
   * Returns a fully-injected instance of this {@code @Inject}-annotated
   * class.
   */
  @Override
  public TocFragment get() {
    TocFragment result = new TocFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields
   * in the given instance, satisfying its dependencies.
   */
  @Override
  public void injectMembers(TocFragment object) {
    // Only the fragment's own fields are set. Unlike the TocActivity adapter, no supertype binding
    // is injected.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }

}
