/*
 * Fills Folio's static PersistenceManager: attach obtains the binding from the Linker, and inject,
 * run after linking, stores its instance in Folio._persistenceManager, which getDao, persist and
 * the lazy loads of parts depend on.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * {@code StaticInjection} for {@link Folio}.
 *
 * @see Folio
 */
public final class Folio$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager", Folio.class);
    }

    @Override
    public void inject() {
        Folio._persistenceManager = _persistenceManager.get();
    }

}
