/*
 * Fills Subscription's static PersistenceManager field from the Dagger graph. attach looks up the
 * binding, and inject, which must run after attach, stores the instance that getDao, persist and
 * unpersist use.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", Subscription.class);
  }

  @Override public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
