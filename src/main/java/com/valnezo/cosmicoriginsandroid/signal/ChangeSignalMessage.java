/*
 * Holds in final fields what a change handler needs: comparing getSender() with itself lets a
 * handler skip its own changes, and the old and new values show what moved.
 */
package com.valnezo.cosmicoriginsandroid.signal;

/**
 * Message of a signal that reports a value changing: the old and the new value, and the object
 * that made the change, so a handler can ignore changes it made itself.
 */
public class ChangeSignalMessage<T> {
    private final T _oldValue;
    private final T _newValue;
    private final Object _sender;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        _oldValue = oldValue;
        _newValue = newValue;
        _sender = sender;
    }

    public T getOldValue() {
        return _oldValue;
    }

    public T getNewValue() {
        return _newValue;
    }

    public Object getSender() {
        return _sender;
    }
}
