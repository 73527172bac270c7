/*
 * Implemented by model classes that ModelObjectCache completes once the outermost database read on
 * the thread returns.
 */
package com.valnezo.cosmicoriginsandroid.persistence;

/**
 * Finishes the set-up of an object once its fields are filled and injected: after construction
 * and member injection for a new object, after loading and injection for a row read from the
 * database.
 */
public interface PostConstruct {
   void postConstruct();
}
