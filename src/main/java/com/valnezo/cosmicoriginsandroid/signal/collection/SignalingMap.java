/*
 * Map counterpart of SignalingList: the changed signal is exposed for listening only, and clone is
 * declared so callers holding the interface can take an unsignaled snapshot without casting.
 */
package com.valnezo.cosmicoriginsandroid.signal.collection;

import com.valnezo.cosmicoriginsandroid.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that dispatches a changed signal, with itself as the message, after each call that
 * modifies it.
 */
public interface SignalingMap<K, V> extends Map<K, V> {

    Signal<SignalingMap<K, V>> getChangedSignal();

    /**
     * A plain, unsignaled copy of the current entries. It is returned as a raw HashMap, so callers
     * may view it under the key and value types they need.
     */
    @SuppressWarnings("rawtypes")
    HashMap clone();
}
