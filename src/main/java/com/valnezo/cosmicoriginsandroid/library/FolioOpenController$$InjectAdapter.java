/*
 * Constructs FolioOpenController through its no-argument constructor and fills its config field
 * from the graph. attach must run before get or injectMembers, since it resolves the ConfigService
 * binding they read.
 */
package com.valnezo.cosmicoriginsandroid.library;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects FolioOpenController.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController>
        implements Provider<FolioOpenController>, MembersInjector<FolioOpenController> {
    private Binding<ConfigService> _configService;

    public FolioOpenController$$InjectAdapter() {
        // Registered both as a provider under the class name and as a members injector; true marks
        // it a singleton.
        super(
                "com.valnezo.cosmicoriginsandroid.library.FolioOpenController",
                "members/com.valnezo.cosmicoriginsandroid.library.FolioOpenController", true, FolioOpenController.class
        );
    }

    @Override
    public void attach(Linker linker) {
        _configService = (Binding<ConfigService>) linker.requestBinding(
                "com.valnezo.cosmicoriginsandroid.configuration.ConfigService", FolioOpenController.class
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_configService);
    }

    @Override
    public FolioOpenController get() {
        // Construction and injection happen in one call: the new instance has its field set before
        // it is returned.
        FolioOpenController result = new FolioOpenController();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioOpenController object) {
        object._configService = _configService.get();
    }
}
