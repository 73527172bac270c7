/*
 * Lets Dagger build OperationFactory instances and fill their injected fields. attach looks up the
 * SignalFactory and ObjectGraph bindings through the linker, and getDependencies reports them as
 * field dependencies. get constructs the factory and passes it to injectMembers, which copies each
 * binding's value into the factory's fields. attach must run before get or injectMembers, since
 * both read the binding fields it sets.
 */
package com.valnezo.cosmicoriginsandroid.utils.factories;

import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code OperationFactory}
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements Provider<OperationFactory>, MembersInjector<OperationFactory> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<ObjectGraph> _applicationGraph;

    public OperationFactory$$InjectAdapter() {
        // The true flag makes this a singleton binding, matching the @Singleton annotation on
        // OperationFactory.
        super("com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory", "members/com.valnezo.cosmicoriginsandroid.utils.factories.OperationFactory", true, OperationFactory.class);
    }

    /** {@inheritDoc} */
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", OperationFactory.class);
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings) {
        injectedBindings.add(_signalFactory);
        injectedBindings.add(_applicationGraph);
    }

    /** {@inheritDoc} */
    @Override
    public OperationFactory get() {
        OperationFactory result = new OperationFactory();
        injectMembers(result);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(OperationFactory object) {
        object._signalFactory = _signalFactory.get();
        // createFolioParseOperation and createArticleParseOperation use this ObjectGraph to inject
        // each new operation before calling postConstruct.
        object._applicationGraph = _applicationGraph.get();
    }
}
