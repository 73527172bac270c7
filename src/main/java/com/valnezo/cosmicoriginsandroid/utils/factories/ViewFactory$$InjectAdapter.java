/*
 * Lets Dagger construct ViewFactory with its no-argument constructor. There are no injected
 * fields, so get returns a new instance.
 */
package com.valnezo.cosmicoriginsandroid.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code ViewFactory}
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

    public ViewFactory$$InjectAdapter() {
        // The true flag registers ViewFactory as a singleton binding.
        super("com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory", "members/com.valnezo.cosmicoriginsandroid.utils.factories.ViewFactory", true, ViewFactory.class);
    }

    /** {@inheritDoc} */
    @Override
    public ViewFactory get() {
        ViewFactory result = new ViewFactory();
        return result;
    }
}
