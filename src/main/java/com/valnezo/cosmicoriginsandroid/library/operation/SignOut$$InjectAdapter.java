/*
 * Dagger members injector for SignOut, resolving six service bindings plus the members binding of
 * the Operation superclass. attach must run before injectMembers, because it sets the Binding
 * fields that injectMembers reads. getDependencies lists every one of them as a members-injection
 * dependency so the graph can check them.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings({"unchecked", "unqualified-field-access", "RedundantCast", "deprecation"})

public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut> {
  // Each Binding field holds the resolved source for the SignOut field of the same name.
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ConfigService> _configService;
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // No provide key and no singleton flag: callers build SignOut through its LibraryModel
    // constructor, and Dagger only injects its fields.
    super(null, "members/com.valnezo.cosmicoriginsandroid.library.operation.SignOut", false, SignOut.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", SignOut.class);
    _configService = (Binding<ConfigService>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", SignOut.class);
    // The two trailing flags request Operation's members binding without requiring it to have
    // injectable members, and mark it as a library binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", SignOut.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_configService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    // doWork reads this injected LibraryModel; the constructor argument is only passed on to the
    // Operation base class.
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._configService = _configService.get();
    // Superclass fields are injected last, after every SignOut field is assigned.
    supertype.injectMembers(object);
  }

}
