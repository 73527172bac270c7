/*
 * Tells Dagger how to build the singleton LibraryModel and fill its injected fields. attach asks
 * the Linker for one Binding per dependency. getDependencies then reports which of them feed the
 * constructor and which feed the fields. get builds the instance from the two constructor bindings
 * and then calls injectMembers to set the five injected fields, so attach has to run first.
 */
package com.valnezo.cosmicoriginsandroid.library.model;

import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements Provider<LibraryModel>, MembersInjector<LibraryModel> {
  private Binding<PersistenceManager> persistenceManager;
  private Binding<LibraryOperationFactory> operationFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<FolioFactory> folioFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  /**
   * SignalFactory is requested twice under the same key: once here for the constructor argument,
   * and once in signalFactory for the _signalFactory field.
   */
  private Binding<SignalFactory> constructorSignalFactory;

  public LibraryModel$$InjectAdapter() {
    // The arguments are the key used to provide the instance, the key used for member injection,
    // true to mark the binding as a singleton, and the class that needs it.
    super("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", "members/com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", true, LibraryModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes LibraryModel.class as the requester, so a missing binding can be traced
    // back to this model.
    constructorSignalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", LibraryModel.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", LibraryModel.class);
    operationFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory", LibraryModel.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", LibraryModel.class);
    folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.model.FolioFactory", LibraryModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies into
    // injectMembersBindings, matching what get and injectMembers read.
    getBindings.add(constructorSignalFactory);
    getBindings.add(_authenticationProvider);
    injectMembersBindings.add(persistenceManager);
    injectMembersBindings.add(operationFactory);
    injectMembersBindings.add(executor);
    injectMembersBindings.add(signalFactory);
    injectMembersBindings.add(folioFactory);
  }

  @Override
  public LibraryModel get() {
    // The constructor receives only the signal factory and the authentication provider. The other
    // five collaborators are set afterwards by injectMembers, so they are still null while the
    // constructor runs.
    LibraryModel result = new LibraryModel(constructorSignalFactory.get(), _authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModel object) {
    // The field writes depend on these fields being package-visible in LibraryModel, which lives
    // in the same package.
    object._persistenceManager = persistenceManager.get();
    object._operationFactory = operationFactory.get();
    object._executor = executor.get();
    object._signalFactory = signalFactory.get();
    object._folioFactory = folioFactory.get();
  }
}
