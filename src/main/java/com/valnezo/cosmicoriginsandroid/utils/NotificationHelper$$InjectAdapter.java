/*
 * Dagger binding that supplies NotificationHelper through its no-argument constructor; it links no
 * other bindings, so it needs no attach or getDependencies override.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provider for {@link NotificationHelper} class
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

    public NotificationHelper$$InjectAdapter() {
        // The second key, prefixed with members/, identifies member injection for the same class.
        super("com.valnezo.cosmicoriginsandroid.utils.NotificationHelper", "members/com.valnezo.cosmicoriginsandroid.utils.NotificationHelper", true, NotificationHelper.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NotificationHelper get() {
        NotificationHelper result = new NotificationHelper();
        return result;
    }
}
