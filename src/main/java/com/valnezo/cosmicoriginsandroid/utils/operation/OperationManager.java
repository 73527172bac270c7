/*
 * Holds operations in a ConcurrentHashMap keyed by id, so registration and completion may come
 * from any thread without locking.
 */
package com.valnezo.cosmicoriginsandroid.utils.operation;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps every live operation of the application by id. An operation registers itself in its
 * postConstruct, where it is given an id unless it already has one (one restored from the
 * database keeps its own), and is dropped when it completes or is removed.
 */
@Singleton
public class OperationManager {

    private final ConcurrentHashMap<String, Operation<?>> _operations = new ConcurrentHashMap<String, Operation<?>>();

    @Inject
    public OperationManager() {
    }

    public void registerOperation(Operation<?> operation) {
        if (operation.getId() == null) {
            operation.setId(UUID.randomUUID().toString());
        }
        // Registering a second operation under the same id replaces the first.
        _operations.put(operation.getId(), operation);
    }

    public void operationComplete(Operation<?> operation) {
        // The two-argument remove drops the entry only while the id still maps to this operation,
        // so a replaced operation that completes leaves its replacement registered.
        _operations.remove(operation.getId(), operation);
    }
}
