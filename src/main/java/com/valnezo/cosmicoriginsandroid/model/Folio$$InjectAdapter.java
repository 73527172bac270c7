/*
 * Creates Folio objects for the Dagger graph and fills their injected fields. attach must run
 * first: it asks the Linker for one binding per service Folio needs, plus the members binding of
 * ContentImpl. getDependencies reports all six bindings so the graph links them before any
 * injection. get then builds a Folio with the no-argument constructor and hands it to
 * injectMembers, which copies one instance from each binding into the matching package-visible
 * field.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} and {@link MembersInjector} implementation for {@link Folio}.
 *
 * @see Folio
 */
public final class Folio$$InjectAdapter extends Binding<Folio>
        implements Provider<Folio>, MembersInjector<Folio> {

    private Binding<LibraryOperationFactory> _libraryOperationFactory;
    private Binding<LibraryModel> _libraryModel;
    private Binding<FolioFactory> _folioFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FileUtils> _fileUtils;
    private Binding<ContentImpl> supertype;

    public Folio$$InjectAdapter() {
        // The first key is for providing Folio objects, the second for injecting fields into
        // existing ones; false marks the binding as not singleton, so each get returns a new
        // Folio.
        super("com.valnezo.cosmicoriginsandroid.model.Folio", "members/com.valnezo.cosmicoriginsandroid.model.Folio", false, Folio.class);
    }

    @Override
    public void attach(Linker linker) {
        _libraryOperationFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory", Folio.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", Folio.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.model.FolioFactory", Folio.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", Folio.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.FileUtils", Folio.class);
        // The members/ key asks only for field injection of the inherited ContentImpl fields,
        // because ContentImpl is never built on its own here.
        supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.valnezo.cosmicoriginsandroid.model.ContentImpl", Folio.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_libraryOperationFactory);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Folio get() {
        Folio result = new Folio();
        // Fields are injected right after construction, so a Folio from get never reaches the
        // caller with null services.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Folio object) {
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._libraryModel = _libraryModel.get();
        object._folioFactory = _folioFactory.get();
        object._executor = _executor.get();
        object._fileUtils = _fileUtils.get();
        // Superclass fields are injected last, after all five Folio fields are set.
        supertype.injectMembers(object);
    }

}
