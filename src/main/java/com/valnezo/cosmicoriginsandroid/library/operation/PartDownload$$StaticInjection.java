/*
 * Injects the static persistence manager into PartDownload: attach asks the linker for the
 * binding, and inject, which needs attach to have run first, copies the bound instance into the
 * static field that getDao and the persist and unpersist methods read.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticBinding<PartDownload>} implementation which attaches and
 * injects static dependencies of {@code PartDownload}
 */
public final class PartDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", PartDownload.class);
  }

  @Override public void inject() {
    PartDownload._persistenceManager = _persistenceManager.get();
  }
}
