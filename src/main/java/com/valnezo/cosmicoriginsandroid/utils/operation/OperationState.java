/*
 * The states an Operation moves through, from not yet begun, through running or paused, to its
 * finished outcomes.
 */
package com.valnezo.cosmicoriginsandroid.utils.operation;

/**
 * The states of an Operation. The order is relied on: states before ACTIVE have not begun, and
 * COMPLETED and every state after it mean the operation is done.
 */
public enum OperationState {
    INITIALIZED,
    ACTIVE,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    SUSPENDED
}
