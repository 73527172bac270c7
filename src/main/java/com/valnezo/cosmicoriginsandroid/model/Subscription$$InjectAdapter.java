/*
 * Dagger binding for Subscription. get creates one through the no-argument constructor, and
 * injectMembers sets its signal factory and library model from bindings looked up in attach. Only
 * these two fields are filled. postConstruct is not called here, so the hash key and change signal
 * do not exist until something calls it.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Subscription$$InjectAdapter extends Binding<Subscription>
        implements Provider<Subscription>, MembersInjector<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.valnezo.cosmicoriginsandroid.model.Subscription", "members/com.valnezo.cosmicoriginsandroid.model.Subscription", false, Subscription.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.valnezo.cosmicoriginsandroid.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
        "com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", Subscription.class);
  }

  /**
   * Both fields are listed only as member-injection dependencies. None are listed for get, because
   * the constructor takes no arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Subscription object) {
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
