/*
 * Dagger binding that builds HttpUtils through its empty constructor and then sets its connection
 * factory field. attach must run before get or injectMembers, because attach is what fills
 * _httpFactory; without it those calls hit a null binding.
 */
package com.valnezo.cosmicoriginsandroid.utils;

import com.valnezo.cosmicoriginsandroid.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Provider for {@link HttpUtils} class
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
    private Binding<HttpUrlConnectionFactory> _httpFactory;

    public HttpUtils$$InjectAdapter() {
        super("com.valnezo.cosmicoriginsandroid.utils.HttpUtils", "members/com.valnezo.cosmicoriginsandroid.utils.HttpUtils", true, HttpUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        // Looked up by the factory's class-name key, with HttpUtils.class passed as the requester.
        _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.net.HttpUrlConnectionFactory", HttpUtils.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed as a members-injection dependency rather than a get dependency, because the
        // factory reaches HttpUtils through a field, not through the constructor.
        injectMembersBindings.add(_httpFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpUtils get() {
        HttpUtils result = new HttpUtils();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(HttpUtils object) {
        object._httpFactory = _httpFactory.get();
    }
}
