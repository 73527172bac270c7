/*
 * Fills the injected fields of an Operation for Dagger without constructing one. attach resolves
 * the OperationManager, SignalFactory and BackgroundExecutor bindings, and injectMembers copies
 * their values into the operation's fields. Injection must come before postConstruct, which
 * creates the signals through the SignalFactory and registers the operation with the
 * OperationManager.
 */
package com.valnezo.cosmicoriginsandroid.utils.operation;

import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code Operation<T>}
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
    private Binding<OperationManager> _operationManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;

    public Operation$$InjectAdapter() {
        // The null provide key and false singleton flag make this a members-only binding, because
        // the abstract Operation cannot be built by get.
        super(null, "members/com.valnezo.cosmicoriginsandroid.utils.operation.Operation", false, Operation.class);
    }

    /** {@inheritDoc} */
    @Override
    public void attach(Linker linker) {
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.operation.OperationManager", Operation.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.signal.SignalFactory", Operation.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor", Operation.class);
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings) {
        injectedBindings.add(_operationManager);
        injectedBindings.add(_signalFactory);
        injectedBindings.add(_executor);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(Operation object) {
        object._operationManager = _operationManager.get();
        object._signalFactory = _signalFactory.get();
        // resume passes this executor to start when it launches an operation that has not started
        // yet.
        object._executor = _executor.get();
    }
}
