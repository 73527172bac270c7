/*
 * Assigns FolioDownload's static PersistenceManager field. attach requests the binding and inject
 * stores it, so inject must follow attach. FolioDownload.getDao reads that field when it creates
 * the DAO.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", FolioDownload.class);
   }

  @Override
  public void inject() {
    FolioDownload._persistenceManager = _persistenceManager.get();
   }
}
