/*
 * Fills SectionDownload's static PersistenceManager field: attach looks up its binding, and
 * inject, which must come after attach, stores the provided instance in the one static field that
 * getDao, persist and unpersist all use.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for static fields and methods.
 */
public final class SectionDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", SectionDownload.class);
  }

  @Override
  public void inject() {
    SectionDownload._persistenceManager = _persistenceManager.get();
  }
}
