/*
 * Dagger binding that creates JsonUtils with its empty constructor; the class has no injected
 * fields or constructor arguments, so get is the only override.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provider for {@link JsonUtils} class
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

    public JsonUtils$$InjectAdapter() {
        super("com.valnezo.cosmicoriginsandroid.utils.JsonUtils", "members/com.valnezo.cosmicoriginsandroid.utils.JsonUtils", true, JsonUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonUtils get() {
        JsonUtils result = new JsonUtils();
        return result;
    }
}
