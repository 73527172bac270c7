/*
 * Dagger binding that supplies JavascriptApiUtils from its no-argument constructor; with nothing
 * to inject, it overrides neither attach nor getDependencies.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provider for {@link JavascriptApiUtils} class
 */
public final class JavascriptApiUtils$$InjectAdapter extends Binding<JavascriptApiUtils> implements Provider<JavascriptApiUtils> {
    public JavascriptApiUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, in line with @Singleton on the class.
        super("com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils", "members/com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils", true, JavascriptApiUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JavascriptApiUtils get() {
        JavascriptApiUtils result = new JavascriptApiUtils();
        return result;
    }
}
