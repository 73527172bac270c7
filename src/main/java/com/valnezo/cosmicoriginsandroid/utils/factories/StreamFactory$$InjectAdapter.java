/*
 * Lets Dagger construct StreamFactory with its no-argument constructor. There are no injected
 * fields, so get simply returns a new instance.
 */
package com.valnezo.cosmicoriginsandroid.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code StreamFactory}
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

    public StreamFactory$$InjectAdapter() {
        // The true flag registers StreamFactory as a singleton binding.
        super("com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory", "members/com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory", true, StreamFactory.class);
    }

    /** {@inheritDoc} */
    @Override
    public StreamFactory get() {
        StreamFactory result = new StreamFactory();
        return result;
    }
}
