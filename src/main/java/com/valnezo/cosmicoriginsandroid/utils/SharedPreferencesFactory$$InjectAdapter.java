/*
 * Dagger binding that returns a new SharedPreferencesFactory from its empty constructor; since the
 * factory reads the application context statically, no context binding is requested here.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provider for {@link SharedPreferencesFactory} class
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

    public SharedPreferencesFactory$$InjectAdapter() {
        super("com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory", "members/com.valnezo.cosmicoriginsandroid.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharedPreferencesFactory get() {
        // No members are injected after construction, so the new instance is returned as it is.
        SharedPreferencesFactory result = new SharedPreferencesFactory();
        return result;
    }
}
