/*
 * Dagger binding that builds NetworkUtils by constructor injection. attach resolves the three
 * needed bindings by key, getDependencies reports them, and get passes their values to the
 * constructor, so attach has to run before get.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Provider for {@link NetworkUtils} class
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
    private Binding<SignalFactory> signalFactory;
    private Binding<ConnectivityManager> connectivityManager;
    private Binding<Application> app;

    public NetworkUtils$$InjectAdapter() {
        super("com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", "members/com.valnezo.cosmicoriginsandroid.utils.NetworkUtils", true, NetworkUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", NetworkUtils.class);
        connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
        app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Added to getBindings rather than injectMembersBindings because all three feed the
        // constructor and none is a field.
        getBindings.add(signalFactory);
        getBindings.add(connectivityManager);
        getBindings.add(app);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NetworkUtils get() {
        // Argument order must match the constructor: signal factory, connectivity manager,
        // application. Each new instance registers its own activity lifecycle callbacks on the
        // application while it is built.
        NetworkUtils result = new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
        return result;
    }

}
