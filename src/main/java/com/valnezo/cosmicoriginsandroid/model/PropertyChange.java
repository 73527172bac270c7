/*
 * Records which property of which object changed; changed signals carry lists of these, and
 * createList starts such a list with one entry.
 */
package com.valnezo.cosmicoriginsandroid.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object, as sent in the lists of a changed signal.
 *
 * @param <T> the type of the changed object
 */
public class PropertyChange<T> {
    /**
     * Kept as the typed object, so listeners can act on it without a cast.
     */
    private final T _changedObject;
    private final String _propertyName;

    /**
     * The changed object is taken as an Object so that a generic base class can pass itself for
     * its type parameter. The old and new values are not kept, as no listener reads them.
     */
    @SuppressWarnings("unchecked")
    public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        // The cast is unchecked, so a changed object of the wrong type only fails with a
        // ClassCastException where getChangedObject's result is used as T.
        _changedObject = (T) changedObject;
        _propertyName = propertyName;
    }

    /**
     * A modifiable list holding the one change, so more changes can be added to it.
     */
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
        list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return list;
    }

    public T getChangedObject() {
        return _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }
}
