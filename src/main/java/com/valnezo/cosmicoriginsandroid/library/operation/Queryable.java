/*
 * Looks up an item by id; PersistenceUtils treats null as not found.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {
    T queryForId(String id) throws SQLException;
}
