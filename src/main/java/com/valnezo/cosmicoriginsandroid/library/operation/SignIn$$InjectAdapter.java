/*
 * Dagger members injector for SignIn: attach resolves the bindings, getDependencies reports them,
 * and injectMembers fills the field and then hands the object to Operation's injector.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings({"unchecked", "unqualified-field-access", "RedundantCast", "deprecation"})

public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // A null provide key means Dagger never constructs SignIn itself; callers build it and request
    // members injection.
    super(null, "members/com.valnezo.cosmicoriginsandroid.library.operation.SignIn", false, SignIn.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider", SignIn.class);
    // Members binding for the Operation superclass, so fields declared there are injected too.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", SignIn.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    // Runs after the SignIn field is set, covering the fields Operation declares.
    supertype.injectMembers(object);
  }

}
