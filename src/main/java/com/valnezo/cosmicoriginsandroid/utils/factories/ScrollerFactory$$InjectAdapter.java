/*
 * Lets Dagger construct ScrollerFactory through its no-argument constructor. There are no injected
 * fields, so no attach or member injection is needed.
 */
package com.valnezo.cosmicoriginsandroid.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code ScrollerFactory}
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

    public ScrollerFactory$$InjectAdapter() {
        // The true flag registers ScrollerFactory as a singleton binding.
        super("com.valnezo.cosmicoriginsandroid.utils.factories.ScrollerFactory", "members/com.valnezo.cosmicoriginsandroid.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
    }

    /** {@inheritDoc} */
    @Override
    public ScrollerFactory get() {
        ScrollerFactory result = new ScrollerFactory();
        return result;
    }
}
