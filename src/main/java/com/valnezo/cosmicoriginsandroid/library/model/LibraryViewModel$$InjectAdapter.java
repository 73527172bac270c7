/*
 * Builds LibraryViewModel instances for the Dagger graph: attach asks the linker for each
 * dependency by its type key, getDependencies reports them split into constructor and field needs,
 * and get constructs the object and then fills its fields. attach must run before get or
 * injectMembers, because every binding field stays null until then. LibraryModel is requested
 * twice under one key, once for the constructor argument and once for the field.
 */
package com.valnezo.cosmicoriginsandroid.library.model;

import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<LibraryViewModel>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the constructor ({@code @Inject LibraryViewModel(SignalFactory, LibraryModel)})
 * <li>Injecting fields annotated {@code @Inject}.
 * </ul>
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
        implements Provider<LibraryViewModel>, MembersInjector<LibraryViewModel> {
    /**
     * Bindings for the two constructor arguments.
     */
    private Binding<SignalFactory> signalFactory;
    private Binding<LibraryModel> libraryModel;
    /**
     * Same key as libraryModel but used only to fill the _libraryModel field after construction.
     */
    private Binding<LibraryModel> library;
    private Binding<BackgroundExecutor> executor;
    private Binding<DeviceUtils> deviceUtils;

    public LibraryViewModel$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton on LibraryViewModel.
        super("com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel", "members/com.valnezo.cosmicoriginsandroid.library.model.LibraryViewModel", true, LibraryViewModel.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", LibraryViewModel.class);
        libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", LibraryViewModel.class);
        library = (Binding<LibraryModel>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.library.model.LibraryModel", LibraryViewModel.class);
        executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
        deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.DeviceUtils", LibraryViewModel.class);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(signalFactory);
        getBindings.add(libraryModel);
        // Field bindings go in the members set, constructor bindings in the get set.
        injectMembersBindings.add(library);
        injectMembersBindings.add(executor);
        injectMembersBindings.add(deviceUtils);
    }

    @Override
    public LibraryViewModel get() {
        // The constructor subscribes to the model using its own argument, since the injected
        // fields are still null at that point.
        LibraryViewModel result = new LibraryViewModel(signalFactory.get(), libraryModel.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryViewModel object) {
        // Fills the fields the change handlers and updateDisplayableFolios read later.
        object._libraryModel = library.get();
        object._executor = executor.get();
        object._deviceUtils = deviceUtils.get();
    }

}
