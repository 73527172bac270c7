/*
 * Lets Dagger build the singleton LibraryOperationFactory. attach resolves the ObjectGraph
 * binding, getDependencies lists it as a get dependency, and get passes the resolved graph to the
 * constructor.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1.x injector for LibraryOperationFactory.
 */
public final class LibraryOperationFactory$$InjectAdapter extends Binding<LibraryOperationFactory> implements Provider<LibraryOperationFactory> {
  private Binding<ObjectGraph> objectGraph;

  public LibraryOperationFactory$$InjectAdapter() {
    // Unlike the members-only adapters, this one has a provide key and the singleton flag set, so
    // the graph can create a single factory and reuse it.
    super("com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory", "members/com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory", true, LibraryOperationFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    objectGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", LibraryOperationFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(objectGraph);
  }

  @Override public LibraryOperationFactory get() {
    return new LibraryOperationFactory(objectGraph.get());
  }

}
