/*
 * Builds the model DAOs as ModelDao instances that share one ModelObjectCache and its object
 * factory, and runs transactions on the helper's connection source. ModelDao and LoadingIterator
 * bracket every call that maps rows with beginLoad and endLoad, so the cache knows when the
 * outermost read ends and can run postConstruct. The DAOs are built together on the first
 * createDao call and live as long as this singleton.
 */
package com.valnezo.cosmicoriginsandroid.persistence;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.OtherFolioPart;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.Subscription;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gives the model classes their DAOs and runs work in database transactions. Every model DAO
 * shares the ModelObjectCache and builds its row objects through it, so a loaded row is the one
 * cached object, injected and postConstructed.
 */
@Singleton
public class PersistenceManager {

    /**
     * The model classes, each after the classes its foreign fields refer to, so that ORMLite
     * links every foreign field to the shared-cache DAO of its class.
     */
    private static final Class<?>[] MODEL_CLASSES = new Class<?>[] {
            Folio.class,
            Section.class,
            Article.class,
            OtherFolioPart.class,
            FolioDownload.class,
            SectionDownload.class,
            PartDownload.class,
            Subscription.class
    };

    private final ApplicationOpenHelper _helper;
    private final ModelObjectCache _cache;
    /**
     * Filled once, under this object's lock, and then only read.
     */
    private final Map<Class<?>, Dao<?, ?>> _daos = new HashMap<Class<?>, Dao<?, ?>>();

    @Inject
    public PersistenceManager(ApplicationOpenHelper helper, ModelObjectCache cache) {
        _helper = helper;
        _cache = cache;
    }

    /**
     * The DAO of a model class with a String id.
     */
    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        return createDao(clazz, String.class);
    }

    /**
     * The DAO of a model class. The model DAOs are all created on the first call and then shared.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
        // All DAOs are built on the first call, whatever class is asked for; the method's lock
        // keeps two threads from building them twice.
        if (_daos.isEmpty()) {
            for (Class<?> modelClass : MODEL_CLASSES) {
                _daos.put(modelClass, buildDao(modelClass));
            }
        }
        // idClass is never checked, so the ID type is taken on the caller's word; a class missing
        // from MODEL_CLASSES gets an SQLException rather than a new DAO.
        Dao<T, ID> dao = (Dao<T, ID>) _daos.get(clazz);
        if (dao == null) {
            throw new SQLException("No model DAO for " + clazz);
        }
        return dao;
    }

    /**
     * Runs the callable in a database transaction and returns its result. The transaction is
     * rolled back when the callable throws; the exception comes out as an SQLException. Nested
     * calls join the outer transaction.
     */
    public <T> T createTransaction(Callable<T> callable) throws SQLException {
        return TransactionManager.callInTransaction(_helper.getConnectionSource(), callable);
    }

    private <T> Dao<T, Object> buildDao(Class<T> clazz) throws SQLException {
        // The table config comes from the helper, so the generated config file is used when it
        // lists the class.
        ModelDao<T, Object> dao = new ModelDao<T, Object>(_helper.getConnectionSource(), _helper.getTableConfig(clazz), _cache);
        // Sharing one cache across DAOs makes a row loaded through a foreign field the same object
        // as one queried directly.
        dao.setObjectCache(_cache);
        // Without this factory, objects would be neither injected nor recorded as loaded, so their
        // put would not queue postConstruct.
        dao.setObjectFactory(_cache.<T>createObjectFactory());
        return dao;
    }

    /**
     * A DAO whose reads are reported to the cache, so the rows loaded by one read (and the rows
     * they pull in) are postConstructed when the outermost read returns.
     */
    private static class ModelDao<T, ID> extends BaseDaoImpl<T, ID> {
        private final ModelObjectCache _cache;

        ModelDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig, ModelObjectCache cache) throws SQLException {
            super(connectionSource, tableConfig);
            _cache = cache;
        }

        @Override
        public T queryForId(ID id) throws SQLException {
            // endLoad sits in finally so a failed query still brings the depth back; every
            // overridden read below uses the same bracket.
            _cache.beginLoad();
            try {
                return super.queryForId(id);
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
            _cache.beginLoad();
            try {
                return super.queryForFirst(preparedQuery);
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
            _cache.beginLoad();
            try {
                return super.query(preparedQuery);
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public List<T> queryForAll() throws SQLException {
            _cache.beginLoad();
            try {
                return super.queryForAll();
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public List<T> queryForEq(String fieldName, Object value) throws SQLException {
            _cache.beginLoad();
            try {
                return super.queryForEq(fieldName, value);
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public int refresh(T data) throws SQLException {
            _cache.beginLoad();
            try {
                // Bracketed too, so rows pulled in through foreign fields during a refresh are
                // completed when it returns.
                return super.refresh(data);
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public CloseableIterator<T> iterator(int resultFlags) {
            // The returned iterator maps rows later, one at a time, so each row is reported
            // through the wrapper rather than here.
            return new LoadingIterator<T>(super.iterator(resultFlags), _cache);
        }
    }

    /**
     * Reports each row the wrapped iterator maps as a read of its own.
     */
    private static class LoadingIterator<T> implements CloseableIterator<T> {
        private final CloseableIterator<T> _iterator;
        private final ModelObjectCache _cache;

        LoadingIterator(CloseableIterator<T> iterator, ModelObjectCache cache) {
            _iterator = iterator;
            _cache = cache;
        }

        @Override
        public boolean hasNext() {
            // Returns no object, so it is not reported as a read.
            return _iterator.hasNext();
        }

        @Override
        public T next() {
            // When called from inside another read, depth is above zero here, so the row is
            // completed with that outer read rather than on return.
            _cache.beginLoad();
            try {
                return _iterator.next();
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public void remove() {
            // remove, close and the cursor calls below delegate without a bracket; none of them
            // returns a row object.
            _iterator.remove();
        }

        @Override
        public void close() throws SQLException {
            _iterator.close();
        }

        @Override
        public void closeQuietly() {
            _iterator.closeQuietly();
        }

        @Override
        public DatabaseResults getRawResults() {
            return _iterator.getRawResults();
        }

        @Override
        public void moveToNext() {
            _iterator.moveToNext();
        }

        @Override
        public T first() throws SQLException {
            // Every method that returns a mapped row is bracketed like next.
            _cache.beginLoad();
            try {
                return _iterator.first();
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public T previous() throws SQLException {
            _cache.beginLoad();
            try {
                return _iterator.previous();
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public T current() throws SQLException {
            _cache.beginLoad();
            try {
                return _iterator.current();
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public T nextThrow() throws SQLException {
            _cache.beginLoad();
            try {
                return _iterator.nextThrow();
            } finally {
                _cache.endLoad();
            }
        }

        @Override
        public T moveRelative(int offset) throws SQLException {
            _cache.beginLoad();
            try {
                return _iterator.moveRelative(offset);
            } finally {
                _cache.endLoad();
            }
        }
    }
}
