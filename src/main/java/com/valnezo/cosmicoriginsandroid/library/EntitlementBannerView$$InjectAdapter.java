/*
 * Injects the three service fields of EntitlementBannerView from the object graph. attach must run
 * first to look up each dependency binding by its type key. getDependencies then reports them, and
 * injectMembers copies each binding's instance into the view's package-private fields.
 */
package com.valnezo.cosmicoriginsandroid.library;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApiFactory;
import com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApiFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the fields of EntitlementBannerView.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView>
        implements MembersInjector<EntitlementBannerView> {
    private Binding<ConfigService> _configService;
    private Binding<AuthenticationApiFactory> _authenticationApiFactory;
    private Binding<LibraryModelApiFactory> _libraryModelApiFactory;

    public EntitlementBannerView$$InjectAdapter() {
        // A null provide key means this binding only injects members of an existing view and
        // cannot construct one; false marks it as not a singleton.
        super(null, "members/com.valnezo.cosmicoriginsandroid.library.EntitlementBannerView", false,
                EntitlementBannerView.class);
    }

    @Override
    public void attach(Linker linker) {
        _configService = (Binding<ConfigService>) linker.requestBinding(
                "com.valnezo.cosmicoriginsandroid.configuration.ConfigService", EntitlementBannerView.class
        );
        _authenticationApiFactory = (Binding<AuthenticationApiFactory>) linker.requestBinding(
                "com.valnezo.cosmicoriginsandroid.library.api.AuthenticationApiFactory",
                EntitlementBannerView.class
        );
        _libraryModelApiFactory = (Binding<LibraryModelApiFactory>) linker.requestBinding(
                "com.valnezo.cosmicoriginsandroid.library.api.LibraryModelApiFactory",
                EntitlementBannerView.class
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members-injection set, and none into getBindings, since no
        // constructor arguments are injected.
        injectMembersBindings.add(_configService);
        injectMembersBindings.add(_authenticationApiFactory);
        injectMembersBindings.add(_libraryModelApiFactory);
    }

    @Override
    public void injectMembers(EntitlementBannerView object) {
        // Calling this before attach fails, because each binding field is still null.
        object._configService = _configService.get();
        object._authenticationApiFactory = _authenticationApiFactory.get();
        object._libraryModelApiFactory = _libraryModelApiFactory.get();
    }
}
