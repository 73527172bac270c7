package com.valnezo.cosmicoriginsandroid.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

import java.io.File;

/**
 * Represents an image record in the database
 */
@DatabaseTable
public class FolioPreviewRecord
{
    /* Column names */
    static final String WIDTH_COLUMN_NAME = "width";
    static final String HEIGHT_COLUMN_NAME = "height";
    static final String FOLIO_ID_COLUMN_NAME = "folioId";
    static final String ORIENTATION_COLUMN_NAME = "orientation";
    static final String VERSION_COLUMN_NAME = "version";

    /**
     * ORMLite creates rows through this no-argument constructor.
     */
    FolioPreviewRecord()
    {}

    @DatabaseField(generatedId = true)
    int _id;

    /**
     * Width, height, folioId and orientation together form one unique combination, so a second row
     * with the same four values is rejected; version is not part of it.
     */
    @DatabaseField(columnName = WIDTH_COLUMN_NAME, uniqueCombo = true)
    int width = 0;

    @DatabaseField(columnName = HEIGHT_COLUMN_NAME, uniqueCombo = true)
    int height = 0;

    @DatabaseField(columnName = FOLIO_ID_COLUMN_NAME, uniqueCombo = true)
    String folioId = null;

    @DatabaseField(columnName = ORIENTATION_COLUMN_NAME, uniqueCombo = true)
    Orientation orientation = null;

    @DatabaseField(columnName = VERSION_COLUMN_NAME)
    int version = 0;

    /**
     * Stored as a serialized java.io.File blob rather than as a path string column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    File cachedImageFile = null;
}
