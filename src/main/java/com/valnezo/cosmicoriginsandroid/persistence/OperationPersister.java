/*
 * ORMLite data persister registered by ApplicationOpenHelper: writes an operation as its id string
 * and, on read, queries the three download DAOs in turn for that id. Each query goes through the
 * model DAOs, so the result is the cached object and is completed along with the read that
 * triggered it.
 */
package com.valnezo.cosmicoriginsandroid.persistence;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Stores a field holding an Operation (a model item's current state-changing operation) as the
 * operation's id. Reading it back gives the one loaded download operation with that id, looked up
 * among the folio, section and part downloads; an operation that is not stored in its own table
 * (a purchase or a parse, for example) reads back as null.
 */
public class OperationPersister extends StringType {

    private static final OperationPersister singleTon = new OperationPersister();

    public static OperationPersister getSingleton() {
        return singleTon;
    }

    private OperationPersister() {
        super(SqlType.STRING, new Class<?>[] { Operation.class });
    }

    @Override
    public boolean isValidForField(Field field) {
        // Matches fields declared as Operation or any subtype of it.
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return ((Operation<?>) javaObject).getId();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        String id = (String) sqlArg;
        // Folio downloads are tried first, then section, then part; the first hit is returned.
        Operation<?> operation = FolioDownload.getDao().queryForId(id);
        if (operation == null) {
            operation = SectionDownload.getDao().queryForId(id);
        }
        if (operation == null) {
            operation = PartDownload.getDao().queryForId(id);
        }
        return operation;
    }
}
