package com.valnezo.cosmicoriginsandroid.persistence;

import java.sql.SQLException;

/**
 * An object stored as a database row.
 */
public interface Persistable {
   /**
    * Writes the object's row (inserting it the first time).
    */
   void persist() throws SQLException;

   /**
    * Deletes the object's row.
    */
   void unpersist() throws SQLException;
}
