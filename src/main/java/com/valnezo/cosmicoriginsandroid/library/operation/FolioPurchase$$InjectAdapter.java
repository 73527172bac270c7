/*
 * Injects a FolioPurchase's four service fields from the Dagger graph, then hands the object to
 * the Operation members binding so inherited injected fields are filled too. attach must run first
 * to resolve the bindings. getDependencies lists all five so the graph links them before
 * injectMembers calls get on each.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger 1.x injector for FolioPurchase.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<TrackerService> _trackerService;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // The null provide key and the members-prefixed key mean this adapter never creates a
    // FolioPurchase; it only fills fields on one the factory has already constructed.
    super(null, "members/com.valnezo.cosmicoriginsandroid.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.analytics.TrackerService", FolioPurchase.class);
    // The Operation binding is requested under its members key, so it injects the superclass's
    // fields rather than providing a new Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", FolioPurchase.class, false, true);
  }

  /**
   * All five go into the members-injection set and none into the get set, because nothing is
   * provided through a constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Each get is called when an object is injected, not when the adapter is attached.
   */
  @Override public void injectMembers(FolioPurchase object) {
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._persistenceManager = _persistenceManager.get();
    object._trackerService = _trackerService.get();
    supertype.injectMembers(object);
  }

}
