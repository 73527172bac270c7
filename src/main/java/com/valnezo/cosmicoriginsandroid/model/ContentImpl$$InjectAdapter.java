/*
 * Supplies ContentImpl objects with their persistence manager, signal factory and background
 * executor by field injection. attach must run first to resolve the three bindings from the
 * linker. getDependencies then reports them as members-injection dependencies, and injectMembers
 * copies each binding's current value into the matching package-private field.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for ContentImpl.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public ContentImpl$$InjectAdapter() {
    // There is no provider key and the binding is not a singleton, because ContentImpl is
    // abstract. This binding therefore only injects members into existing instances and never
    // constructs one.
    super(null, "members/com.valnezo.cosmicoriginsandroid.model.ContentImpl", false, ContentImpl.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", ContentImpl.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public void injectMembers(ContentImpl object) {
    // Each get() call relies on attach having assigned the binding; injecting before attach fails
    // on a null binding.
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
