package com.valnezo.cosmicoriginsandroid.folioview.model;

import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for ContentViewModel's member fields.
 *
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // Members-only binding with no provider key and no singleton flag. It fills fields into
    // instances built elsewhere.
    super(null, "members/com.valnezo.cosmicoriginsandroid.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void attach(Linker linker) {
    // Must run before injectMembers, because _signalFactory stays null until the linker attaches
    // it.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", ContentViewModel.class);
  }

  /**
   * Used internally to retrieve injection dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a member dependency because the value goes into a field rather than into a
    // constructor.
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Injects any {@link javax.inject.Inject @Inject} annotated fields
   * in the given instance, satisfying its dependencies.
   */
  @Override
  public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
