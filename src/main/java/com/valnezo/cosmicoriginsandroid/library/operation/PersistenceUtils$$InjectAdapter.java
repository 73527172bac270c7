/*
 * Dagger binding that supplies PersistenceUtils by calling its no-argument constructor; the true
 * flag passed to the base constructor marks the binding as a singleton, matching the class's
 * @Singleton annotation.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "unqualified-field-access", "RedundantCast", "deprecation"})

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils>
      implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("com.valnezo.cosmicoriginsandroid.library.operation.PersistenceUtils", "members/com.valnezo.cosmicoriginsandroid.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    return new PersistenceUtils();
  }

}
