/*
 * Uses the same lazy signal scheme as SignalingArrayList, for a map: put, putAll, remove, the
 * added key-based removeAll and clear each dispatch once, after the change, on the calling thread,
 * with the map as message. clone returns a plain HashMap, so a copy carries no signal.
 */
package com.valnezo.cosmicoriginsandroid.signal.collection;

import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * A HashMap that signals its changes. put, putAll, remove, removeAll and clear each dispatch one
 * changed signal when they changed the map; changes made through the key, value or entry views
 * are not signaled. Like HashMap it is not synchronized.
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the object graph's injectStatics.
     */
    @Inject
    static SignalFactory _signalFactory;

    /**
     * Created on first request, so maps nobody listens to carry no signal.
     */
    private transient SignalFactory.SignalImpl<SignalingMap<K, V>> _changedSignal;

    public SignalingHashMap() {
        super();
    }

    @Override
    public synchronized Signal<SignalingMap<K, V>> getChangedSignal() {
        if (_changedSignal == null) {
            _changedSignal = _signalFactory.createSignal();
        }
        return _changedSignal;
    }

    private void dispatchChanged() {
        SignalFactory.SignalImpl<SignalingMap<K, V>> signal;
        synchronized (this) {
            signal = _changedSignal;
        }
        if (signal != null) {
            signal.dispatch(this);
        }
    }

    @Override
    public V put(K key, V value) {
        V result = super.put(key, value);
        // Dispatches on every put, even when the key already held an equal value.
        dispatchChanged();
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        super.putAll(map);
        // Change is judged by the argument being non-empty, so re-putting entries that are already
        // present still dispatches once.
        if (!map.isEmpty()) {
            dispatchChanged();
        }
    }

    @Override
    public V remove(Object key) {
        // Checked first because a null result cannot tell an absent key from one mapped to null.
        boolean present = containsKey(key);
        V result = super.remove(key);
        if (present) {
            dispatchChanged();
        }
        return result;
    }

    /**
     * Removes the entries of all the given keys, with one signal.
     */
    public void removeAll(Collection<?> keys) {
        boolean changed = false;
        for (Object key : keys) {
            if (containsKey(key)) {
                // Calls super.remove so that each key does not dispatch separately; a key listed
                // twice is removed once.
                super.remove(key);
                changed = true;
            }
        }
        if (changed) {
            dispatchChanged();
        }
    }

    @Override
    public void clear() {
        boolean changed = !isEmpty();
        super.clear();
        if (changed) {
            dispatchChanged();
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public HashMap clone() {
        // The copy constructor shares keys and values with this map rather than copying them.
        return new HashMap<K, V>(this);
    }
}
