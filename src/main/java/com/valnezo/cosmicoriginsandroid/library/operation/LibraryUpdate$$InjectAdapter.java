/*
 * Provides Dagger field injection for LibraryUpdate, which is built with new LibraryUpdate(model)
 * and then handed to the graph. The graph uses it only to fill the six injected service fields and
 * then lets Operation's own members binding inject the inherited fields. The linker must call
 * attach first so every Binding field is resolved. getDependencies then reports those bindings for
 * graph validation. injectMembers finally copies each binding's current instance into the target
 * object.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<ConfigService> _configService;
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // The null provide key means this adapter never constructs a LibraryUpdate. The "members/" key
    // marks it as a pure field-injection binding, and false means it is not a singleton.
    super(null, "members/com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.model.FolioFactory", LibraryUpdate.class);
    _configService = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", LibraryUpdate.class);
    // The superclass is requested by its members key, so Operation's fields are injected by
    // Operation's own binding rather than being duplicated here.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", LibraryUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings, including the superclass one, go into the members set. Nothing goes into
    // getBindings because no constructor arguments are needed.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_configService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryUpdate object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._configService = _configService.get();
    // Superclass injection runs after the subclass fields are set. If attach has not run, every
    // Binding field here is still null.
    supertype.injectMembers(object);
  }

}
