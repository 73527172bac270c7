/*
 * Exposes the changed signal only as a Signal, so code holding the list can add handlers but
 * cannot dispatch.
 */
package com.valnezo.cosmicoriginsandroid.signal.collection;

import com.valnezo.cosmicoriginsandroid.signal.Signal;

import java.util.List;

/**
 * A list that dispatches a changed signal, with itself as the message, after each call that
 * modifies it.
 */
public interface SignalingList<E> extends List<E> {

    Signal<SignalingList<E>> getChangedSignal();
}
