/*
 * Overrides the four mutators the model uses so that each one, after changing the list, dispatches
 * the changed signal on the calling thread with the list as message. The signal is built lazily
 * through the statically injected SignalFactory, which must be set before the first
 * getChangedSignal call.
 */
package com.valnezo.cosmicoriginsandroid.signal.collection;

import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * An ArrayList that signals its changes. add(E), addAll(Collection), removeAll and clear, the
 * calls the model makes, each dispatch one changed signal when they changed the list; other
 * changes (by index, through iterators or sublists, sorting) are not signaled. Like ArrayList it
 * is not synchronized.
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the object graph's injectStatics.
     */
    @Inject
    static SignalFactory _signalFactory;

    /**
     * Created on first request, so lists nobody listens to carry no signal.
     */
    private transient SignalFactory.SignalImpl<SignalingList<E>> _changedSignal;

    public SignalingArrayList() {
        super();
    }

    @Override
    public synchronized Signal<SignalingList<E>> getChangedSignal() {
        if (_changedSignal == null) {
            _changedSignal = _signalFactory.createSignal();
        }
        return _changedSignal;
    }

    private void dispatchChanged() {
        SignalFactory.SignalImpl<SignalingList<E>> signal;
        synchronized (this) {
            // Read under the same lock getChangedSignal writes with, so a signal created on
            // another thread is seen; dispatching outside the lock lets handlers call back into
            // the list.
            signal = _changedSignal;
        }
        if (signal != null) {
            signal.dispatch(this);
        }
    }

    @Override
    public boolean add(E element) {
        // ArrayList.add always adds, so every call dispatches, nulls and duplicates included.
        super.add(element);
        dispatchChanged();
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // ArrayList.addAll reports false only for an empty argument, which then sends nothing.
        boolean changed = super.addAll(collection);
        if (changed) {
            dispatchChanged();
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean changed = super.removeAll(collection);
        if (changed) {
            dispatchChanged();
        }
        return changed;
    }

    @Override
    public void clear() {
        // Checked before clearing, as the list is always empty afterwards; clearing an empty list
        // dispatches nothing.
        boolean changed = !isEmpty();
        super.clear();
        if (changed) {
            dispatchChanged();
        }
    }
}
