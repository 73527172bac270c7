/*
 * Implements ORMLite's ObjectCache with one concurrent map per class, keyed by id, plus per-thread
 * bookkeeping that ties object creation, caching and postConstruct together. The factory records
 * each object it builds, put moves recorded objects to a pending queue, and beginLoad and endLoad
 * count nesting so the queue drains at depth zero. PersistenceManager's DAOs make those begin and
 * end calls around every read.
 */
package com.valnezo.cosmicoriginsandroid.persistence;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.table.ObjectFactory;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.ObjectGraph;

/**
 * <p>
 * The one object cache of all model DAOs, so each row is a single object in memory: ORMLite
 * hands back the cached object for a row it has already loaded, and looks foreign objects up
 * here. Entries are held strongly until the row is deleted.
 * </p>
 * <p>
 * Objects ORMLite builds for rows come from {@link #createObjectFactory()}, which injects them
 * through the application graph. When ORMLite puts such an object in the cache (its fields are
 * filled by then) it is queued for postConstruct. The queue runs when the outermost DAO read of
 * the thread returns, in the order the objects were put, so a row and the rows it pulled in (its
 * operation, for example) are all complete before the caller gets them, and a postConstruct may
 * itself read other rows. A read started from within postConstruct first completes whatever is
 * still queued.
 * </p>
 * <p>
 * New objects are added with {@link #silentPut} by their constructors (or their postConstruct);
 * when ORMLite puts them again on insert, they are only stored.
 * </p>
 */
@Singleton
public class ModelObjectCache implements ObjectCache {

    /**
     * The outer map is concurrent; new class maps are added only under its lock in getClassMap.
     */
    private final Map<Class<?>, Map<Object, Object>> _classMaps = new ConcurrentHashMap<Class<?>, Map<Object, Object>>();

    /**
     * Per thread, so a read on one thread never drains or counts another thread's queue.
     */
    private final ThreadLocal<LoadState> _loadState = new ThreadLocal<LoadState>() {
        @Override
        protected LoadState initialValue() {
            return new LoadState();
        }
    };

    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public ModelObjectCache() {
    }

    /**
     * Stores the object without running its postConstruct; for objects that are already
     * complete.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        // Leaves the load state untouched, so nothing is queued.
        getClassMap(clazz).put(id, data);
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        getClassMap(clazz);
    }

    @Override
    public <T, ID> T get(Class<T> clazz, ID id) {
        // Looks up without creating a class map; an unregistered class or a null id gives null.
        Map<Object, Object> classMap = _classMaps.get(clazz);
        if (classMap == null || id == null) {
            return null;
        }
        return clazz.cast(classMap.get(id));
    }

    /**
     * Called by ORMLite for a row it has loaded and for an object it has inserted. Only a loaded
     * object is queued for postConstruct.
     */
    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        getClassMap(clazz).put(id, data);

        LoadState state = _loadState.get();
        // The remove is what tells a loaded row from an insert: only factory-built objects are in
        // the set, and once removed, a second put of the same object is not queued again.
        if (state.loaded.remove(data) && data instanceof PostConstruct) {
            state.pending.add((PostConstruct) data);
            // Depth zero means the put happened outside any reported read, so the object is
            // completed at once.
            if (state.depth == 0) {
                runPending(state);
            }
        }
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        Map<Object, Object> classMap = _classMaps.get(clazz);
        if (classMap != null) {
            classMap.remove(id);
        }
    }

    @Override
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Map<Object, Object> classMap = _classMaps.get(clazz);
        if (classMap == null) {
            return null;
        }
        // An entry is moved only when one exists under oldId; otherwise null is returned and
        // nothing is added.
        Object data = classMap.remove(oldId);
        if (data != null) {
            classMap.put(newId, data);
        }
        return clazz.cast(data);
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        Map<Object, Object> classMap = _classMaps.get(clazz);
        if (classMap != null) {
            classMap.clear();
        }
    }

    @Override
    public void clearAll() {
        // Empties the maps but keeps the classes registered.
        for (Map<Object, Object> classMap : _classMaps.values()) {
            classMap.clear();
        }
    }

    @Override
    public <T> int size(Class<T> clazz) {
        Map<Object, Object> classMap = _classMaps.get(clazz);
        return classMap == null ? 0 : classMap.size();
    }

    @Override
    public int sizeAll() {
        int size = 0;
        for (Map<Object, Object> classMap : _classMaps.values()) {
            size += classMap.size();
        }
        return size;
    }

    /**
     * The factory the model DAOs build row objects with: the no-arg constructor, then member
     * injection.
     */
    <T> ObjectFactory<T> createObjectFactory() {
        return new ObjectFactory<T>() {
            @Override
            public T createObject(Constructor<T> constructor, Class<T> dataClass) throws SQLException {
                T data;
                try {
                    data = constructor.newInstance();
                } catch (Exception e) {
                    throw SqlExceptionUtil.create("Could not create object for " + dataClass, e);
                }
                // Injection comes before ORMLite fills the columns, so injected fields are ready
                // here but row values are not.
                _applicationGraph.inject(data);
                _loadState.get().loaded.add(data);
                return data;
            }
        };
    }

    /**
     * Marks the start of a DAO read on this thread.
     */
    void beginLoad() {
        _loadState.get().depth++;
    }

    /**
     * Marks the end of a DAO read; the end of the outermost one runs the queued postConstructs.
     * Objects built for foreign fields or refreshes, which are never put, are forgotten then.
     */
    void endLoad() {
        LoadState state = _loadState.get();
        // Each beginLoad needs its endLoad, which the DAOs ensure with finally; a depth left above
        // zero would keep this thread's queue from ever running.
        state.depth--;
        if (state.depth == 0) {
            state.loaded.clear();
            // For example, loading a folio whose operation field reads a download: the download is
            // put at depth 2 and queued, the folio is put at depth 1 and queued after it, and at
            // depth 0 the download's postConstruct runs first.
            runPending(state);
        }
    }

    private void runPending(LoadState state) {
        PostConstruct next;
        // Polls rather than iterates, so objects queued while a postConstruct runs are completed
        // in the same pass.
        while ((next = state.pending.poll()) != null) {
            next.postConstruct();
        }
    }

    private Map<Object, Object> getClassMap(Class<?> clazz) {
        Map<Object, Object> classMap = _classMaps.get(clazz);
        if (classMap == null) {
            // Checked again under the lock so two threads adding the same class share one map.
            synchronized (_classMaps) {
                classMap = _classMaps.get(clazz);
                if (classMap == null) {
                    classMap = new ConcurrentHashMap<Object, Object>();
                    _classMaps.put(clazz, classMap);
                }
            }
        }
        return classMap;
    }

    /**
     * The loading state of one thread: how deep it is in DAO reads, the objects built for rows
     * and not yet put, and the objects waiting for postConstruct.
     */
    private static final class LoadState {
        int depth = 0;
        /**
         * An identity set, so objects that compare equal are still tracked one by one.
         */
        final Set<Object> loaded = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        final ArrayDeque<PostConstruct> pending = new ArrayDeque<PostConstruct>();
    }
}
