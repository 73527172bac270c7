/*
 * Provides the singleton FolioFactory. attach resolves the ObjectGraph binding, and get builds a
 * FolioFactory with its constructor and then fills applicationGraph through injectMembers.
 */
package com.valnezo.cosmicoriginsandroid.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger provider and members injector for FolioFactory.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements Provider<FolioFactory>, MembersInjector<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // Both a provide key and a members key are registered, and the true flag marks the binding as
    // a singleton.
    super("com.valnezo.cosmicoriginsandroid.model.FolioFactory", "members/com.valnezo.cosmicoriginsandroid.model.FolioFactory", true, FolioFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override
  public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }
}
