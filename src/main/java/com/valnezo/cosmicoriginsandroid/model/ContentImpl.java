/*
 * Holds the shared state and persistence for downloadable content models: server and installed
 * versions, an installed flag, temp and root files, and the running operations. One read-write
 * lock guards reads and writes. Each mutation records its own property change plus any change in
 * the derived canDownload, canArchive and canUpdate flags, then dispatches the list on the changed
 * signal. The key-checked mutators accept only the current ModificationKey, which is handed to the
 * registered state-changing operation and replaced when that operation completes. Unsaved state is
 * tracked by _persisted and written through the subclass DAO inside a PersistenceManager
 * transaction.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.persistence.ModelObjectCache;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.persistence.PostConstruct;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingHashMap;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingMap;
import com.valnezo.cosmicoriginsandroid.utils.KeyValidator;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * This class exists to create strictly package-visible models that need to be serializable.  These models
 * must have an empty non-private constructor (hence the package-private empty constructor), a non-private
 * getInternalDao method, and a postConstruct method to finish initialization.
 *
 * It also provides common way to handle the current state of a model item and backs the Content interface.  This
 * means that all Content implementers can reuse this class by simply inheriting from it.
 */
public abstract class ContentImpl<T> implements Content<T>, KeyValidator, PostConstruct {

  /**
   * These names serve both as ORM column names and as the property names in PropertyChange
   * records; the three CAN_ names only label derived flags and are not columns.
   */
  public static final String CAN_ARCHIVE = "canArchive";
  public static final String CAN_DOWNLOAD = "canDownload";
  public static final String CAN_UPDATE = "canUpdate";
  public static final String CURRENT_SERVER_VERSION = "currentServerVersion";
  public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";
  public static final String INSTALLED_VERSION = "installedVersion";
  public static final String IS_INSTALLED = "isInstalled";
  public static final String LOCAL_STORAGE_ID = "localStorageId";
  public static final String ROOT = "localRoot";
  public static final String TEMP_FILE = "tempFile";

  /**
   * This forces inheriting classes to provide constructors that take an instance of
   * this class.
   */
  protected static class NewInstanceKey {
  }

  /** This is a concrete instantiation of NewInstanceKey, for use when extending this model */
  public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

  /**
   * This constructor exists only to satisfy the OrmLite requirements of having a non-private empty constructor.
   */
  ContentImpl() {

  }

  /**
   * Use this constructor with a NewInstanceKey.  This locks the caller into having a second constructor that
   * takes a NewInstanceKey.
   */
  @SuppressWarnings("UnusedParameters")
  public ContentImpl(NewInstanceKey key) {
    // Each new instance gets a random UUID as its primary key. The empty constructor leaves this
    // null so OrmLite can fill it from the row.
    _localStorageId = UUID.randomUUID().toString();
  }

  /** TODO make these focused and part of a mapping system */
  @Inject SignalFactory _signalFactory;
  /**
   * persist and unpersist use the persistence manager, and backgroundPersist uses the executor;
   * both are set only by members injection.
   */
  @Inject PersistenceManager _persistenceManager;
  @Inject BackgroundExecutor _executor;

  /** TODO consider the owner of these class members, it may make sense to provide a container class for them */
  protected ModificationKey modificationKey = new ModificationKey();

  /**
   * This one lock guards all mutable state. A thread holding the write lock may also take the read
   * lock, which the mutators rely on when they call the read-locked can methods while writing.
   */
  protected final java.util.concurrent.locks.ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _readLock = _lock.readLock();
  protected final Lock _writeLock = _lock.writeLock();
  /**
   * Holds every live operation keyed by its id, including the state-changing one; only the
   * state-changing operation is stored as a column.
   */
  protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<>();
  /**
   * It is created in postConstruct and stays null before that, so postConstruct must run before
   * any mutator dispatches a change.
   */
  protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

  /**
   * -1 means no server version. markForDeletion resets the value to -1, which makes canUpdate
   * false.
   */
  @DatabaseField(columnName = CURRENT_SERVER_VERSION)
  protected int _currentServerVersion = -1;

  /**
   * -1 means nothing is installed; canDownload requires -1 and canUpdate requires a value above
   * it.
   */
  @DatabaseField(columnName = INSTALLED_VERSION)
  protected int _installedVersion = -1;

  @DatabaseField(columnName = IS_INSTALLED)
  protected boolean _isInstalled = false;

  /**
   * Stored with the row so that postConstruct can reattach a pending operation when the object is
   * loaded.
   */
  @DatabaseField(columnName = CURRENT_STATE_CHANGING_OPERATION)
  protected Operation<?> _currentStateChangingOperation = null;

  /**
   * Both File fields are stored as Java-serialized File objects.
   */
  @DatabaseField(columnName = TEMP_FILE, dataType = DataType.SERIALIZABLE)
  protected File _tempFile = null;

  @DatabaseField(columnName = ROOT, dataType = DataType.SERIALIZABLE)
  protected File _root = null;

  /**
   * This flag is not a column. False means memory differs from what persist last wrote; every
   * setter clears it, and persist writes only while it is false.
   */
  boolean _persisted = false;

  @DatabaseField(columnName = LOCAL_STORAGE_ID, id = true)
  protected String _localStorageId;

  @Override
  public void postConstruct() {
    DpsLog.d(DpsLogCategory.DATABASE, "now postconstructing ContentImpl w/ lsid: %S", getLocalStorageId());
    // Marks the object as matching its stored row; FolioFactory clears this again for objects it
    // has just built.
    _persisted = true;
    _changedSignal =  _signalFactory.createSignal();
    // Reattaches a stored state-changing operation: it is registered in the live map, pointed back
    // at this model and given the current key so it can call the key-checked setters.
    if (_currentStateChangingOperation != null) {
      _currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
      _currentStateChangingOperation.setOwner(this);
      _currentStateChangingOperation.provideKey(modificationKey);

      // Only these three operation-and-model pairings are wired to a target; any other combination
      // sets no target.
      if (_currentStateChangingOperation instanceof FolioDownload && this instanceof Folio) {
        ((FolioDownload)_currentStateChangingOperation).setFolio((Folio)this);
      } else if (_currentStateChangingOperation instanceof SectionDownload && this instanceof Section) {
        ((SectionDownload)_currentStateChangingOperation).setSection((Section)this);
      } else if (_currentStateChangingOperation instanceof PartDownload && this instanceof FolioPart) {
        ((PartDownload)_currentStateChangingOperation).setPart((FolioPart)this);
      }

      // Pause an operation that had already made progress.
      if ( _currentStateChangingOperation.getProgress() != null) {
        // Only an ACTIVE operation becomes PAUSED. An operation in any other state keeps it, and
        // one with null progress is not touched.
        _currentStateChangingOperation.compareAndSetState(OperationState.ACTIVE, OperationState.PAUSED);
      }
    }
  }

  /**
   * Puts this object into the DAO's object cache under its class and id without signalling. The
   * cache must be a ModelObjectCache, or the cast throws ClassCastException.
   */
  protected void addToCache(Class<T> clazz) throws SQLException {
    ((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(clazz, _localStorageId, getTyped());
  }

  @Override
  public SignalingMap<String, Operation<?>> getCurrentOperations() {
    // The lock covers only reading the field; callers receive the live signaling map itself.
    _readLock.lock();
    try {
      return _currentOperations;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public Operation<?> getCurrentStateChangingOperation() {
    _readLock.lock();
    try {
      return _currentStateChangingOperation;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public void registerOperation(Operation<?> operation) {
    // This stays null unless a state-changing operation is set, so plain operations are added to
    // the map without any signal.
    List<PropertyChange<T>> stateChanges = null;
    _writeLock.lock();
    // Snapshots the three derived flags under the write lock so they can be compared after the
    // change.
    Queue<Object> oldCalculations = getCalculatedPropertyValues();
    try {
      if (operation.isStateChanging()) {
        // A second, different state-changing operation is rejected. Re-registering one that equals
        // the current one passes, gets the key again and emits a change from null.
        if (_currentStateChangingOperation != null && !_currentStateChangingOperation.equals(operation)) {
          throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
        } else {
          _currentStateChangingOperation = operation;
          _persisted = false;
          operation.provideKey(modificationKey);
          stateChanges = PropertyChange.createList(this, CURRENT_STATE_CHANGING_OPERATION, null, _currentStateChangingOperation);
          // The write runs on the executor, so this call does not wait for the database; SQL
          // errors are only logged.
          backgroundPersist();
        }
      }
      _currentOperations.put(operation.getId(), operation);
    } finally {
      _writeLock.unlock();
      // The signal fires after the write lock is released. No signal fires when the operation was
      // not state-changing.
      if (stateChanges != null) {
        stateChanges.addAll(getCalculatedChanges(oldCalculations));
        _changedSignal.dispatch(stateChanges);
      }
    }
  }

  private void backgroundPersist() {
    FutureTask<?> task = new FutureTask<Object>(new Runnable() {
      @Override
      public void run() {
        try {
          persist();
        } catch (SQLException e) {
          DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
        }
      }
    }, null);
    _executor.execute(task);
  }

  @Override
  public void operationComplete(Operation<?> operation) {
    List<PropertyChange<T>> stateChanges = null;
    _writeLock.lock();
    Queue<Object> oldCalculations = getCalculatedPropertyValues();
    try {
      _currentOperations.remove(operation.getId());
      // Identity, not equals, decides whether the finished operation was the state-changing one.
      if (_currentStateChangingOperation == operation) {
        _currentStateChangingOperation = null;
        _persisted = false;
        // A fresh key revokes the finished operation's key. validateKey compares by reference, so
        // later calls with the old key are rejected.
        modificationKey = new ModificationKey();
        stateChanges = PropertyChange.createList(this, CURRENT_STATE_CHANGING_OPERATION, operation, null);
      }
    } finally {
      _writeLock.unlock();
    }
    if (stateChanges != null) {
      stateChanges.addAll(getCalculatedChanges(oldCalculations));
      _changedSignal.dispatch(stateChanges);
    }
    // This persists on the calling thread in every case. persist itself skips the write when
    // nothing was marked unsaved.
    try {
      persist();
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
    }
  }

  // region Property Handlers
  @Override
  public int getCurrentServerVersion() {
    _readLock.lock();
    try {
      return _currentServerVersion;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public void markForDeletion(ModificationKey key) {
    // The key is checked before locking, so a wrong key throws without touching state.
    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    _writeLock.lock();
    int oldValue = _currentServerVersion;
    Queue<Object> oldCalculations = getCalculatedPropertyValues();
    try {
      // Example: with installed version 3, server version 5 and no operation, canUpdate is true.
      // After this call the list holds CURRENT_SERVER_VERSION 5 to -1 and CAN_UPDATE true to
      // false.
      _currentServerVersion = -1;
      _persisted = false;
    } finally {
      _writeLock.unlock();
      List<PropertyChange<T>> stateChanges = PropertyChange.createList(this, CURRENT_SERVER_VERSION, oldValue, _currentServerVersion);
      stateChanges.addAll(getCalculatedChanges(oldCalculations));
      _changedSignal.dispatch(stateChanges);
    }
  }

  @Override
  public int getInstalledVersion() {
    _readLock.lock();
    try {
      return _installedVersion;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public boolean isInstalled() {
    _readLock.lock();
    try {
      return _isInstalled;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public boolean canDownload() {
    _readLock.lock();
    try {
      // Example: isInstalled false, installedVersion -1 and no state-changing operation gives
      // true. Any running state-changing operation gives false.
      return _currentStateChangingOperation == null && !_isInstalled && _installedVersion == -1;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public boolean canArchive() {
    _readLock.lock();
    try {
      // Example: installed 3 with no operation gives true; a still-registered state-changing
      // operation blocks it.
      return _currentStateChangingOperation == null && _isInstalled;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public boolean canUpdate() {
    _readLock.lock();
    try {
      // Example: installed 3 and server 5 gives true. Server -1, installed -1 or equal versions
      // give false.
      return _currentStateChangingOperation == null && (_installedVersion > -1) && (_currentServerVersion != -1) && _installedVersion != _currentServerVersion;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public void setInstalledVersion(ModificationKey key, int installedVersion) {
    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    _writeLock.lock();
    try {
      // An equal value produces no change and no signal. Unlike markForDeletion, the signal here
      // is dispatched while the write lock is held.
      if (_installedVersion != installedVersion) {
        Queue<Object> oldCalculations = getCalculatedPropertyValues();
        List<PropertyChange<T>> stateChanges = PropertyChange.createList(this, INSTALLED_VERSION, _installedVersion, installedVersion);
        _installedVersion = installedVersion;
        _persisted = false;
        stateChanges.addAll(getCalculatedChanges(oldCalculations));
        _changedSignal.dispatch(stateChanges);
      }
    } finally {
      _writeLock.unlock();
    }
  }

  @Override
  public void setInstalled(ModificationKey key, boolean isInstalled) {
    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    _writeLock.lock();
    try {
      if (_isInstalled != isInstalled) {
        Queue<Object> oldCalculations = getCalculatedPropertyValues();
        List<PropertyChange<T>> stateChanges = PropertyChange.createList(this, IS_INSTALLED, _isInstalled, isInstalled);
        _isInstalled = isInstalled;
        _persisted = false;
        stateChanges.addAll(getCalculatedChanges(oldCalculations));
        _changedSignal.dispatch(stateChanges);
      }
    } finally {
      _writeLock.unlock();
    }
  }

  @Override
  public File getTempFile(ModificationKey key) throws IOException {
    if (!validateKey(key)) {
      throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    }
    // A new temp file is made in the app cache directory when none is set or the old one no longer
    // exists. Its name starts with the local storage id and ends with temp_folio, and
    // createTempFile's IOException propagates.
    if (_tempFile == null || !_tempFile.exists()) {
      File cacheDir = MainApplication.getAppContext().getCacheDir();
      _tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);
      _persisted = false;
    }
    return _tempFile;
  }

  public File getRoot() {
    // The root is derived lazily as the app's external files directory plus the local storage id,
    // and is kept once set.
    if (_root == null) {
      File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
      _root = new File(externalFilesDir, getLocalStorageId());
      _persisted = false;
    }
    return _root;
  }

  @Override
  public String getLocalStorageId() {
    _readLock.lock();
    try {
      return _localStorageId;
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public Signal<List<PropertyChange<T>>> getChangedSignal() {
    return _changedSignal;
  }

  /**
   * The order matters: getCalculatedChanges reads these values back as download, archive, update.
   */
  protected Queue<Object> getCalculatedPropertyValues() {
    Queue<Object> values = new LinkedList<>();
    values.add(canDownload());
    values.add(canArchive());
    values.add(canUpdate());
    return values;
  }

  protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
    List<PropertyChange<T>> changes = new ArrayList<>();
    // Each of the three reads throws IllegalArgumentException when the queue is too short or holds
    // null.
    if (oldValues.peek() == null) { throw new IllegalArgumentException("The provided oldValues appears to be malformed"); }
    Boolean oldDownload = (Boolean)oldValues.remove();
    boolean newDownload = canDownload();
    // Only flags whose value changed produce an entry. Example: with isInstalled true and no
    // operation, registering a state-changing operation turns canArchive from true to false and
    // adds one CAN_ARCHIVE entry.
    if (oldDownload != newDownload) {
      changes.add(new PropertyChange<>(this, CAN_DOWNLOAD, oldDownload, newDownload));
    }

    if (oldValues.peek() == null) { throw new IllegalArgumentException("The provided oldValues appears to be malformed"); }
    Boolean oldCanArchive = (Boolean)oldValues.remove();
    boolean newCanArchive = canArchive();
    if (oldCanArchive != newCanArchive) {
      changes.add(new PropertyChange<>(this, CAN_ARCHIVE, oldCanArchive, newCanArchive));
    }

    if (oldValues.peek() == null) { throw new IllegalArgumentException("The provided oldValues appears to be malformed"); }
    Boolean oldCanUpdate = (Boolean)oldValues.remove();
    boolean newCanUpdate = canUpdate();
    if (oldCanUpdate != newCanUpdate) {
      changes.add(new PropertyChange<>(this, CAN_UPDATE, oldCanUpdate, newCanUpdate));
    }

    return changes;
  }

  // region Utility Methods
  protected boolean safeAssign(Boolean value) {
    // These overloads map null to false, or to the -1 'none' sentinel for Integer and Long.
    return value  != null ? value : false;
  }
  protected int safeAssign(Integer value) {
    return value != null ? value : -1;
  }
  protected long safeAssign(Long value) {
    return value != null ? value : -1;
  }
  // endregion

  @Override
  public boolean validateKey(ModificationKey key) {
    _readLock.lock();
    try {
      // This is reference identity: only the exact key object currently held passes, and an equal
      // but distinct ModificationKey fails.
      return key == modificationKey;
    } finally {
      _readLock.unlock();
    }
  }

  @SuppressWarnings("unchecked")
  private T getTyped() {
    // This cast holds only when each subclass uses its own type as T.
    return (T)this;
  }

  @Override
  public void persist() throws SQLException {
    // The write runs inside a PersistenceManager transaction under the read lock. The flag is set
    // only after createOrUpdate returns, so a failed write leaves the object unsaved.
    _persistenceManager.createTransaction(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        _readLock.lock();
        try {
          if (!_persisted) {
            getInternalDao().createOrUpdate(getTyped());
            _persisted = true;
          }
        } finally {
          _readLock.unlock();
        }
        return null;
      }
    });
  }

  @Override
  public void unpersist() throws SQLException {
    _persistenceManager.createTransaction(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // This deletes the row for this object. It leaves _persisted unchanged.
        getInternalDao().delete(getTyped());
        return null;
      }
    });
  }

  /** Each inheriting class supplies the DAO used to persist it. */
  protected abstract Dao<T,String> getInternalDao() throws SQLException;
}
