/*
 * Builds SectionDownload objects for Dagger and fills their injected fields. attach must run
 * first: it asks the Linker for bindings of the four injected field types and for the members
 * binding of the Operation superclass. getDependencies then reports all five as members-injection
 * dependencies. get creates an object with the no-argument constructor and passes it to
 * injectMembers, which copies a provided value into each field and then lets the superclass
 * binding inject Operation's own members.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection site.
 */
public final class SectionDownload$$InjectAdapter extends Binding<SectionDownload> implements Provider<SectionDownload>, MembersInjector<SectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<LibraryOperationFactory> _workerFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Operation> supertype;

  public SectionDownload$$InjectAdapter() {
    // The first key is for providing instances and the second for member injection; false means
    // get returns a new object on every call rather than one shared instance.
    super("com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload", "members/com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload", false, SectionDownload.class);
  }

  @Override
  public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.operation.PersistenceUtils", SectionDownload.class);
    _workerFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory", SectionDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", SectionDownload.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", SectionDownload.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", SectionDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_workerFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SectionDownload get() {
    SectionDownload result = new SectionDownload();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._workerFactory = _workerFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    // Runs after the subclass fields are set, so Operation's injected members are filled last.
    supertype.injectMembers(object);
  }

}
