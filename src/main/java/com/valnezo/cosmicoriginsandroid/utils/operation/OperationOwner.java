package com.valnezo.cosmicoriginsandroid.utils.operation;

import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingMap;

/**
 * An object that operations work on. It keeps its running operations by id and holds at most one
 * state-changing operation at a time.
 */
public interface OperationOwner {

    /**
     * The live map of this owner's running operations, keyed by operation id.
     */
    SignalingMap<String, Operation<?>> getCurrentOperations();

    /**
     * The one running operation that changes this owner's stored state, or null.
     */
    Operation<?> getCurrentStateChangingOperation();

    /**
     * Adds the operation to the current operations. Throws IllegalArgumentException for a
     * state-changing operation while another one is current.
     */
    void registerOperation(Operation<?> operation);

    /**
     * Removes a finished operation, freeing the state-changing slot if it held it.
     */
    void operationComplete(Operation<?> operation);
}
