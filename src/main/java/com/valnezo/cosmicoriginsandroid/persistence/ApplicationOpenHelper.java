/*
 * Opens the SQLite database through ORMLite, creates one table per listed class on first use and,
 * on any version change, drops and recreates them all. The constructor parses the generated config
 * resource into its own map so getTableConfig can give DAO builders the same configs without
 * scanning annotations; a class absent from the file falls back to its annotations.
 */
package com.valnezo.cosmicoriginsandroid.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.DatabaseTableConfigLoader;
import com.j256.ormlite.table.TableUtils;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.library.preview.FolioPreviewRecord;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.OtherFolioPart;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.Subscription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The application's database. It has a table for each class ViewerDatabaseConfigUtil lists, and
 * reads their table configs from R.raw.ormlite_config (which that program writes) instead of
 * from the annotations. OpenHelperManager builds it through the Context constructor.
 */
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "viewer.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes every
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The classes with a table, as in ViewerDatabaseConfigUtil.
     */
    private static final Class<?>[] TABLE_CLASSES = new Class<?>[] {
            FolioPreviewRecord.class,
            Folio.class,
            Article.class,
            Section.class,
            OtherFolioPart.class,
            PartDownload.class,
            SectionDownload.class,
            FolioDownload.class,
            Subscription.class
    };

    static {
        // Must be known before any DAO of a class with an Operation field is made.
        DataPersisterManager.registerDataPersisters(OperationPersister.getSingleton());
    }

    /**
     * Keyed by each config's data class; filled once in the constructor and only read afterwards.
     */
    private final Map<Class<?>, DatabaseTableConfig<?>> _tableConfigs = new HashMap<Class<?>, DatabaseTableConfig<?>>();

    public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // The resource is parsed again here so its configs are kept in this helper's own map.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.ormlite_config)));
        try {
            for (DatabaseTableConfig<?> config : DatabaseTableConfigLoader.loadDatabaseConfigFromReader(reader)) {
                _tableConfigs.put(config.getDataClass(), config);
            }
        } catch (SQLException e) {
            // An unreadable config file fails construction with an unchecked exception, so the
            // helper is never built with an empty map.
            throw new IllegalStateException("Could not read the table config", e);
        } finally {
            try {
                // A close failure is ignored; the configs are already read by then.
                reader.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The table config the config file gives for the class; built from its annotations when the
     * file has none.
     */
    @SuppressWarnings("unchecked")
    public <T> DatabaseTableConfig<T> getTableConfig(Class<T> clazz) throws SQLException {
        DatabaseTableConfig<T> config = (DatabaseTableConfig<T>) _tableConfigs.get(clazz);
        if (config == null) {
            // Built fresh on each call for such a class; the result is not stored in the map.
            config = DatabaseTableConfig.fromClass(getConnectionSource(), clazz);
        }
        return config;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Tables are created in TABLE_CLASSES order; if one fails, those already created stay
            // and the exception aborts the rest.
            for (Class<?> clazz : TABLE_CLASSES) {
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to create the database tables");
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tables only hold what the server and the downloads can give again, so an older database
     * is dropped and made anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> clazz : TABLE_CLASSES) {
                // ignoreErrors is true, so a table that does not exist does not stop the drop.
                TableUtils.dropTable(connectionSource, clazz, true);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to drop the database tables");
            throw new IllegalStateException(e);
        }
        // Recreates the tables through the same path as a fresh install.
        onCreate(database, connectionSource);
    }
}
