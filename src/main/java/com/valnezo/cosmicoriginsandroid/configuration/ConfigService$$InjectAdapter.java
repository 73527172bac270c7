/*
 * Supplies ConfigService to the Dagger graph by calling its no-argument constructor, since get()
 * needs no dependencies; the true flag marks the binding as a singleton, so one shared instance is
 * handed out.
 */
package com.valnezo.cosmicoriginsandroid.configuration;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService>
{
    public ConfigService$$InjectAdapter()
    {
        super("com.valnezo.cosmicoriginsandroid.configuration.ConfigService", "members/com.valnezo.cosmicoriginsandroid.configuration.ConfigService", true,
                ConfigService.class);
    }

    @Override
    public ConfigService get()
    {
        return new ConfigService();
    }
}
