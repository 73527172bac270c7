/*
 * Gives Dagger members injection only for CoverGridView. The provide key is null and the class
 * does not implement Provider, so the view is built by its own constructors. Those constructors
 * call the application graph's inject(this), which reaches injectMembers. attach resolves the
 * ConfigService and LibraryModel bindings, getDependencies reports both, and injectMembers copies
 * their instances into the view's fields.
 */
package com.valnezo.cosmicoriginsandroid.library;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CoverGridView>} implementation which satisfies
 * Dagger's infrastructure requirements to inject instances of
 * CoverGridView.
 *
 * @see javax.inject.Inject
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView>
    implements MembersInjector<CoverGridView> {
  private Binding<ConfigService> _configService;
  private Binding<LibraryModel> _libraryModel;

  public CoverGridView$$InjectAdapter() {
    super(null, "members/com.valnezo.cosmicoriginsandroid.library.CoverGridView", false, CoverGridView.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    _configService = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", CoverGridView.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_configService);
    injectMembersBindings.add(_libraryModel);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(CoverGridView object) {
    // Both fields must be set before inject returns. The view's constructors next read
    // _configService for the banner settings and add a handler to _libraryModel's changed signal.
    object._configService = _configService.get();
    object._libraryModel = _libraryModel.get();
  }

}
