/*
 * Declares the listening side of the event system: holders of a Signal can add and remove handlers
 * but cannot dispatch, which only SignalFactory.SignalImpl provides. Handlers take Handler<? super
 * T>, so a handler written for a supertype of the message can listen to a more specific signal.
 */
package com.valnezo.cosmicoriginsandroid.signal;

/**
 * A typed event source. Handlers are called synchronously, on the dispatching thread, in the
 * order they were added. Handlers may be added or removed from any thread, including from inside
 * a handler; such a change takes effect from the next dispatch.
 *
 * @param <T> the type of the message passed to the handlers
 */
public interface Signal<T> {

    /**
     * Receives the messages of a signal.
     */
    interface Handler<T> {
        void onDispatch(T message);
    }

    /**
     * Adds a handler that is called on every dispatch until removed. Adding a handler that is
     * already present does nothing.
     */
    void add(Handler<? super T> handler);

    /**
     * Adds a handler that is removed just before it is called for the first time.
     */
    void addOnce(Handler<? super T> handler);

    /**
     * Removes a handler added by add or addOnce. Removing an absent handler does nothing.
     */
    void remove(Handler<? super T> handler);

    /**
     * Removes every handler.
     */
    void removeAll();
}
