/*
 * Hands out SignalImpl objects that store their handlers as Registration records in a
 * CopyOnWriteArrayList. add, addOnce and remove go through synchronized methods, so duplicate
 * checks and removals do not race. dispatch takes no lock: it walks a snapshot and rechecks each
 * registration against the live list before calling it.
 */
package com.valnezo.cosmicoriginsandroid.signal;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates signals. Only the owner of a signal keeps the SignalImpl, which can dispatch; others
 * see it as a Signal, which can only take handlers.
 */
@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    /**
     * Signal whose dispatch walks a snapshot of its handlers. A handler removed while a dispatch
     * is under way is not called by it; one added then is called from the next dispatch on.
     */
    public static class SignalImpl<T> implements Signal<T> {

        /**
         * Handlers are matched by identity (==), and the record itself keeps Object's identity
         * equality, which remove relies on.
         */
        private static final class Registration<T> {
            final Handler<? super T> handler;
            final boolean once;

            Registration(Handler<? super T> handler, boolean once) {
                this.handler = handler;
                this.once = once;
            }
        }

        private final CopyOnWriteArrayList<Registration<T>> _registrations = new CopyOnWriteArrayList<Registration<T>>();

        SignalImpl() {
        }

        @Override
        public void add(Handler<? super T> handler) {
            addRegistration(handler, false);
        }

        @Override
        public void addOnce(Handler<? super T> handler) {
            addRegistration(handler, true);
        }

        private synchronized void addRegistration(Handler<? super T> handler, boolean once) {
            for (Registration<T> registration : _registrations) {
                // An existing registration wins, so addOnce on a handler added with add leaves it
                // permanent, and the reverse leaves it one-shot.
                if (registration.handler == handler) {
                    return;
                }
            }
            _registrations.add(new Registration<T>(handler, once));
        }

        @Override
        public synchronized void remove(Handler<? super T> handler) {
            for (Registration<T> registration : _registrations) {
                if (registration.handler == handler) {
                    _registrations.remove(registration);
                }
            }
        }

        @Override
        public void removeAll() {
            // clear is atomic on the copy-on-write list without taking the lock; a dispatch under
            // way then skips every remaining registration.
            _registrations.clear();
        }

        /**
         * Calls the handlers on the calling thread, in the order they were added. A one-shot
         * handler is removed before it is called, so it runs once even when two threads dispatch
         * at the same time.
         */
        public void dispatch(T message) {
            for (Registration<T> registration : _registrations) {
                if (registration.once) {
                    // Only one caller's remove can succeed, so when two dispatches run at once a
                    // one-shot handler is called by just one of them.
                    if (!_registrations.remove(registration)) {
                        continue;
                    }
                } else if (!_registrations.contains(registration)) {
                    continue;
                }
                registration.handler.onDispatch(message);
            }
        }
    }
}
