/*
 * Models a named group of folio parts, articles and other parts, stored with ORMLite as one row
 * per name and folio. The parts map is filled lazily from the database the first time it is
 * needed, unless the section was built from a descriptor. Loading, reading and persisting run
 * inside PersistenceManager transactions under the inherited _readLock and _writeLock. The lowest
 * article index seen while adding or loading parts decides the compareTo order. updateWith changes
 * the server version and signals the change list once the write lock is released.
 */
package com.valnezo.cosmicoriginsandroid.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.model.vo.SectionDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingHashMap;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingMap;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

import javax.inject.Inject;

@DatabaseTable
public class Section
        extends ContentImpl<Section>
        implements PartGroup<Section>, Comparable<Section> {

    /**
     * FOLIO holds the same text as the folioId filter used by the part queries in _getPartsMap.
     */
    public static final String FOLIO = "folioId";
    public static final String LANDSCAPE_PREVIEW = "landscapePreview";
    public static final String NAME = "name";
    public static final String PORTRAIT_PREVIEW = "portraitPreview";

    /**
     * Set by Section$$StaticInjection. getDao, _getPartsMap, getFolio and persist all go through
     * it, so static injection must run before any of them.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Shared by all sections. It is created on the first getDao call and reused afterwards.
     */
    static Dao<Section, String> _dao = null;

    public static Dao<Section, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Section.class);
        }

        return _dao;
    }

    /**
     * True once the parts map holds the database contents. The descriptor constructor also sets
     * it, so a section built that way never queries for parts.
     */
    private boolean _haveLoadedParts = false;
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<>();
    /**
     * Smallest Article index among the parts added or loaded, or -1 when none has been seen.
     * removePart leaves it unchanged.
     */
    private int _lowestArticleIndex = -1;

    /**
     * Name and folio are a unique combination, so a folio holds at most one section with a given
     * name.
     */
    @DatabaseField(columnName = NAME, uniqueCombo = true)
    private String _name = null;

    @DatabaseField(columnName = LANDSCAPE_PREVIEW)
    private String _landscapePreview = null;

    @DatabaseField(columnName = PORTRAIT_PREVIEW)
    private String _portraitPreview = null;

    /**
     * Stored as a foreign key. A section read back from the database may hold a partial Folio,
     * which getFolio replaces or refreshes on first use.
     */
    @DatabaseField(columnName = FOLIO, foreign = true, uniqueCombo = true)
    private Folio _folio = null;

    Section() {
        // Needed for ORMLite
    }

    /**
     * Builds a section from server data for the given folio, marks its parts as already loaded and
     * registers it through addToCache. A failure in addToCache is only logged, so construction
     * still succeeds.
     */
    Section(SectionDescriptor sectionDescriptor, Folio folio) {
        super(NEW_INSTANCE);

        _writeLock.lock();
        try {
            this._folio = folio;
            this._name = sectionDescriptor.name;
            this._currentServerVersion = sectionDescriptor.serverVersion;
            this._haveLoadedParts = true;

            try {
                addToCache(Section.class);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Section to the database cache");
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /* package */ void addPart(FolioPart<?> part) {
        // Parts are keyed by id, so a part with an existing id replaces the earlier one. Going
        // through _getPartsMap first triggers the lazy load, so the added part joins the loaded
        // parts instead of being lost to a later load.
        _writeLock.lock();

        try {
            _getPartsMap().put(part.getId(), part);

            // Example: adding articles at index 4 and then 2 moves the lowest index from -1 to 4
            // to 2. A later article at 7 leaves it at 2.
            if (part instanceof Article) {
                int i = ((Article) part).getIndex();
                if ((_lowestArticleIndex == -1) || (i < _lowestArticleIndex)) {
                    _lowestArticleIndex = i;
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        } finally {
            _writeLock.unlock();
        }
    }

    /* package */ boolean removePart(FolioPart<?> part) {
        // Returns true only if a part with the same id was in the map. A database failure during
        // the lazy load is logged and reported as false.
        boolean result = false;
        _writeLock.lock();

        try {
            result = (_getPartsMap().remove(part.getId()) != null);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        } finally {
            _writeLock.unlock();
        }

        return result;
    }

    /**
     * Requires a key that validateKey accepts and a descriptor with the same name. Only the server
     * version is compared. The method returns true when that version changed, and in that case the
     * section is marked unpersisted and the calculated-property changes are appended.
     */
    public boolean updateWith(ModificationKey modificationKey, SectionDescriptor sectionDescriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        List<PropertyChange<Section>> changes = new ArrayList<>();
        // Snapshot taken before any field changes, so that getCalculatedChanges can compare these
        // old values with the new ones.
        final Queue<Object> calculatedOldValues = getCalculatedPropertyValues();

        try {
            if (!_name.equals(sectionDescriptor.name)) {
                throw new IllegalArgumentException("A Section cannot be updated with an SectionDescriptor that has a different name");
            }

            // A null server version in the descriptor leaves the current version as it is.
            if (sectionDescriptor.serverVersion != null) {
                if (_currentServerVersion != sectionDescriptor.serverVersion) {
                    Integer newValue = sectionDescriptor.serverVersion;
                    Integer oldValue = _currentServerVersion;

                    PropertyChange<Section> change = new PropertyChange<>(this, CURRENT_SERVER_VERSION, oldValue, newValue);
                    changes.add(change);
                    _currentServerVersion = newValue;
                }
            }

            // When nothing changed, the list stays empty and the finally block dispatches nothing.
            if (changes.isEmpty()) {
                return false;
            }
            _persisted = false;
            changes.addAll(getCalculatedChanges(calculatedOldValues));
            return true;
        } finally {
            _writeLock.unlock();
            // Listeners are signalled only after the write lock is released, and only when
            // something changed.
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns null, after logging, if the lazy load fails.
     */
    @Override
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        SignalingMap<String, FolioPart<?>> result = null;
        try {
            result = _getPartsMap();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e);
        }

        return result;
    }

    /**
     * Returns the single live _partsMap, not a copy. On first use, inside a transaction, it adds
     * each Article and OtherFolioPart whose section and folioId match this section, and the
     * article indices update _lowestArticleIndex.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() throws SQLException {
        return _persistenceManager.createTransaction(
                new Callable<SignalingHashMap<String, FolioPart<?>>>() {
                    @Override
                    public SignalingHashMap<String, FolioPart<?>> call() throws Exception {
                        _readLock.lock();

                        SignalingHashMap<String, FolioPart<?>> result = null;

                        try {
                            if (!_haveLoadedParts) {
                                /* lazily load both articles and supplements first */
                                Dao<Article, String> articleDao = Article.getDao();
                                List<Article> articles = articleDao.queryBuilder().
                                        where().eq("section", Section.this).
                                        and().eq("folioId", Section.this.getFolio()).
                                        query();
                                for (Article article : articles) {
                                    _partsMap.put(article.getId(), article);
                                    if ((_lowestArticleIndex == -1) || (article.getIndex() < _lowestArticleIndex)) {
                                        _lowestArticleIndex = article.getIndex();
                                    }
                                }

                                Dao<OtherFolioPart, String> supplementDao = OtherFolioPart.getDao();
                                List<OtherFolioPart> supplements =
                                        supplementDao.queryBuilder().
                                                where().eq("section", Section.this).
                                                and().eq("folioId", Section.this.getFolio()).
                                                query();
                                for (OtherFolioPart supplement : supplements) {
                                    _partsMap.put(supplement.getId(), supplement);
                                }
                                // Set only after both queries succeed. A failure leaves it false
                                // so the next call retries, while any parts already put stay in
                                // the map.
                                _haveLoadedParts = true;
                            }
                            result = _partsMap;
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                            // Passed on, so each caller handles the failure as it does any other.
                            throw e;
                        } finally {
                            _readLock.unlock();
                        }

                        return result;
                    }
                }
        );
    }

    public Uri getLandscapePreview() {
        _readLock.lock();
        try {
            // A section built from a descriptor has no preview, and gets null.
            return _landscapePreview != null ? Uri.parse(_landscapePreview) : null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Same rule as the landscape preview: null when no preview string is stored.
     */
    public Uri getPortraitPreview() {
        _readLock.lock();
        try {
            return _portraitPreview != null ? Uri.parse(_portraitPreview) : null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sum of getDownloadSize over every part, loading the parts first if needed. For example,
     * parts of 100 and 250 give 350. If the load fails, the error is logged and 0 is returned.
     */
    @Override
    public long getDownloadSize() {
        long result = 0;
        _readLock.lock();
        try {
            for (FolioPart<?> folioPart : _getPartsMap().values()) {
                result += folioPart.getDownloadSize();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e);
        } finally {
            _readLock.unlock();
        }

        return result;
    }

    /**
     * Returns the owning folio, resolving a partial one first. It returns null if that resolution
     * fails or the transaction throws.
     */
    public Folio getFolio() {
        Folio result = null;

        try {
            result = _persistenceManager.createTransaction(
                    new Callable<Folio>() {
                        @Override
                        public Folio call() throws Exception {
                            _readLock.lock();

                            try {
                                if (_folio.getId() == null) {
                                    /* the Folio that this model is associated with was deserialized
                                        * from the database and does not have its `id` property set.
                                        * So we first check to see if the ObjectCache has an instance
                                        * of the Folio with the same local storage id. If it doesn't
                                        * have it, get it from the database. */
                                    try {
                                        // The lookup uses the Section DAO's object cache but asks
                                        // it for Folio.class, keyed by the folio's local storage
                                        // id.
                                        Folio cachedFolio = getDao().getObjectCache().get(Folio.class, _folio.getLocalStorageId());
                                        if (cachedFolio != null) {
                                            // Once the cached instance is swapped in, later calls
                                            // skip this branch as long as that instance has its id
                                            // set.
                                            _folio = cachedFolio;
                                        } else {
                                            // refresh fills the existing Folio object in place
                                            // from its row, so the same reference is kept.
                                            Folio.getDao().refresh(_folio);
                                        }
                                    } catch (SQLException e) {
                                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing a Folio from the database");
                                        return null;
                                    }
                                }
                                return _folio;
                            } finally {
                                _readLock.unlock();
                            }
                        }
                    }
            );
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e);
        }

        return result;
    }

    /**
     * Only assigns the field. It does not mark the section unpersisted or signal a change.
     */
    public void associateFolio(Folio folio) {
        _folio = folio;
    }

    /**
     * Orders sections by their lowest article index, and sections with no index (-1) sort after
     * those with one. Equal indices, or two sections without an index, compare as 0. Examples: 3
     * vs 5 gives -1, 3 vs -1 gives -1, -1 vs 5 gives 1. This does not trigger the lazy load, so a
     * section whose parts were never loaded still counts as -1.
     */
    @Override
    public int compareTo(Section another) {
        if ((_lowestArticleIndex > -1) && (another._lowestArticleIndex > -1)) {
            if (_lowestArticleIndex < another._lowestArticleIndex) {
                return -1;
            } else if (_lowestArticleIndex > another._lowestArticleIndex) {
                return 1;
            }
        } else if (_lowestArticleIndex > -1) {
            return -1;
        } else if (another._lowestArticleIndex > -1) {
            return 1;
        }

        return 0;
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        _readLock.lock();

        try {
            // A key is accepted if it is valid for this section or for its folio. A folio that
            // cannot be resolved accepts nothing.
            if (super.validateKey(key)) {
                return true;
            }
            Folio folio = getFolio();
            return folio != null && folio.validateKey(key);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gives ContentImpl the shared Section DAO.
     */
    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    public void persist() throws SQLException {
        // Writes the section and then every part, inside one transaction. The parts are loaded
        // first if they were not yet, since the Folio may have changed them through its own map.
        _persistenceManager.createTransaction(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        _readLock.lock();

                        try {
                            // Writes the section's own row through ContentImpl before any of its
                            // parts are written.
                            Section.super.persist();
                            for (FolioPart<?> folioPart : _getPartsMap().values()) {
                                folioPart.persist();
                            }
                        } finally {
                            _readLock.unlock();
                        }

                        return null;
                    }
                }
        );
    }

    /**
     * getName takes the read lock, so the name is read under it.
     */
    @Override
    public String toString() {
        return "[Section " + getName() + "]";
    }
}
