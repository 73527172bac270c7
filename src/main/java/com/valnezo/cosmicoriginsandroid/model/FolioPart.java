/*
 * Models a downloadable part of a Folio that ORMLite stores. Fields are read under the read lock
 * and written under the write lock, both taken from ContentImpl. A part is built from an
 * ArticleDescriptor and joined to a Section through sectionFor and associateSection. It is later
 * refreshed by updateWith, which merges the non-null descriptor values, lets a subclass merge its
 * own through mergeDescriptor, and dispatches the PropertyChanges only after the lock is released.
 * compareTo orders parts for download by priority, then puts other parts ahead of Articles, and
 * Articles by index.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.j256.ormlite.field.DatabaseField;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.DownloadPriority;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * A separately downloadable part of a Folio: an Article, or another part such as the shared
 * htmlresources. A part belongs to one Folio and one Section of it; each row is unique on the
 * pair of part id and folio. Subclasses are persisted in their own tables and supply getDao.
 */
public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>> {

    /**
     * Column names, which updateWith also uses as the property names of the PropertyChanges it
     * records.
     */
    public static final String ID = "id";
    public static final String FOLIO = "folioId";
    public static final String SECTION = "section";
    public static final String DOWNLOAD_SIZE = "downloadSize";
    public static final String UNCOMPRESSED_SIZE = "uncompressedSize";
    public static final String DOWNLOAD_PRIORITY = "downloadPriority";
    public static final String MD5 = "md5";

    /**
     * Unique together with the folio column, so the same part id can appear once in each Folio.
     */
    @DatabaseField(columnName = ID, uniqueCombo = true)
    private String _id = null;

    /**
     * Stored as the Folio's id; getFolio replaces the id-only object ORMLite reads with the loaded
     * Folio.
     */
    @DatabaseField(columnName = FOLIO, foreign = true, uniqueCombo = true)
    private Folio _folio = null;

    /**
     * Not part of the unique key, so associateSection can point an existing part at another
     * Section.
     */
    @DatabaseField(columnName = SECTION, foreign = true)
    private Section _section = null;

    /**
     * -1 while unknown.
     */
    @DatabaseField(columnName = DOWNLOAD_SIZE)
    private long _downloadSize = -1;

    /**
     * -1 while unknown; Folio.calculateUncompressedSize only counts positive sizes.
     */
    @DatabaseField(columnName = UNCOMPRESSED_SIZE)
    private long _uncompressedSize = -1;

    @DatabaseField(columnName = DOWNLOAD_PRIORITY)
    private DownloadPriority _downloadPriority = DownloadPriority.NORMAL;

    @DatabaseField(columnName = MD5)
    private String _md5 = null;

    /**
     * Looks the part up by local storage id among the Articles first, then among the other parts.
     * Returns the cached instance when there is one, and null when no row has the id.
     */
    public static FolioPart<?> queryForId(String localStorageId) throws SQLException {
        // Articles are tried first; the second query runs only when no Article has the id.
        FolioPart<?> result = Article.getDao().queryForId(localStorageId);
        if (result == null) {
            result = OtherFolioPart.getDao().queryForId(localStorageId);
        }
        return result;
    }

    /**
     * Needed for ORMLite
     */
    FolioPart() {
    }

    /**
     * Takes the part values of the descriptor; a missing download priority counts as NORMAL. The
     * subclass joins the part to its Section once its own fields are set (see sectionFor).
     */
    FolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);

        _folio = folio;
        _id = descriptor.id;
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        if (descriptor.downloadPriority != null) {
            _downloadPriority = descriptor.downloadPriority;
        }
        // A null root keeps the value the part already has.
        if (descriptor.root != null) {
            _root = descriptor.root;
        }
    }

    /**
     * The Folio's Section named by the descriptor; the default (empty-named) Section when the
     * descriptor names none or one the Folio does not have.
     */
    static Section sectionFor(ArticleDescriptor descriptor, Folio folio) {
        Section section = null;
        if (descriptor.section != null) {
            // The sections map is keyed by name, so a name the Folio lacks gives null here and
            // falls through to the default Section.
            section = folio.getSections().get(descriptor.section);
        }
        if (section == null) {
            // Still null when the Folio has no Section named "" either.
            section = folio.getSections().get("");
        }
        return section;
    }

    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The id the server knows the part by, which is the part id.
     */
    public String getServerId() {
        return getId();
    }

    /**
     * A Folio read as a foreign field holds only its local storage id; it is replaced here by the
     * one loaded instance. Null when that cannot be read.
     */
    public Folio getFolio() {
        _readLock.lock();
        try {
            // A Folio whose getId is null is taken as the id-only stub, and its local storage id
            // loads the full row; the loaded instance is kept, so the query runs only while the
            // stub is in place.
            if (_folio != null && _folio.getId() == null) {
                _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
            }
            return _folio;
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing a Folio from the database");
            return null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Like getFolio, a Section read as a foreign field is replaced by the loaded instance.
     */
    public Section getSection() {
        _readLock.lock();
        try {
            // Same stub check as getFolio, with a null name marking the id-only Section.
            if (_section != null && _section.getName() == null) {
                _section = Section.getDao().queryForId(_section.getLocalStorageId());
            }
            return _section;
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing a Section from the database");
            return null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Makes the part one of the section's parts. The part is not removed from a Section it had
     * before.
     */
    public void associateSection(Section section) {
        _writeLock.lock();
        try {
            _section = section;
            // Marks the part unpersisted, because the Section column changed.
            _persisted = false;
        } finally {
            _writeLock.unlock();
        }
        // Runs after the part's write lock is released, so that lock is not held while the Section
        // is changed.
        section.addPart(this);
    }

    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }

    public long getUncompressedSize() {
        _readLock.lock();
        try {
            return _uncompressedSize;
        } finally {
            _readLock.unlock();
        }
    }

    public DownloadPriority getDownloadPriority() {
        _readLock.lock();
        try {
            return _downloadPriority;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMd5() {
        _readLock.lock();
        try {
            return _md5;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Merges a newer descriptor into the part, as Folio.updateWith does: a null field leaves the
     * stored value, and a PropertyChange is recorded for each value that changes. Returns true
     * when anything changed; the part is then marked unpersisted but not saved. Throws
     * IllegalArgumentException for an invalid key or a descriptor with another id.
     */
    public boolean updateWith(ModificationKey key, ArticleDescriptor descriptor) {
        // The key is checked before the write lock is taken; validateKey takes the read lock
        // itself and may load the Folio and Section.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        List<PropertyChange<T>> changes = new ArrayList<>();
        // Calculated values are read before any field changes, so getCalculatedChanges can compare
        // them with the values after the merge.
        final Queue<Object> calculatedOldValues = getCalculatedPropertyValues();

        try {
            // A mismatched id throws inside the try, so the finally block still releases the lock,
            // and nothing is dispatched because no change has been made yet.
            if (!_id.equals(descriptor.id)) {
                throw new IllegalArgumentException("A part cannot be updated with an ArticleDescriptor that has a different ID");
            }

            // Every field follows one pattern: a null descriptor value is skipped, an equal one is
            // ignored, and a different one is recorded with its old and new value before it is
            // assigned. For example, a stored download size of -1 and a descriptor size of 2048
            // give one DOWNLOAD_SIZE change.
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion) {
                changes.add(new PropertyChange<T>(this, CURRENT_SERVER_VERSION, _currentServerVersion, descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
            }
            if (descriptor.downloadSize != null && _downloadSize != descriptor.downloadSize) {
                changes.add(new PropertyChange<T>(this, DOWNLOAD_SIZE, _downloadSize, descriptor.downloadSize));
                _downloadSize = descriptor.downloadSize;
            }
            if (descriptor.uncompressedSize != null && _uncompressedSize != descriptor.uncompressedSize) {
                changes.add(new PropertyChange<T>(this, UNCOMPRESSED_SIZE, _uncompressedSize, descriptor.uncompressedSize));
                _uncompressedSize = descriptor.uncompressedSize;
            }
            if (descriptor.md5 != null && !descriptor.md5.equals(_md5)) {
                changes.add(new PropertyChange<T>(this, MD5, _md5, descriptor.md5));
                _md5 = descriptor.md5;
            }
            if (descriptor.downloadPriority != null && descriptor.downloadPriority != _downloadPriority) {
                changes.add(new PropertyChange<T>(this, DOWNLOAD_PRIORITY, _downloadPriority, descriptor.downloadPriority));
                _downloadPriority = descriptor.downloadPriority;
            }
            if (descriptor.root != null && !descriptor.root.equals(_root)) {
                changes.add(new PropertyChange<T>(this, ROOT, _root, descriptor.root));
                _root = descriptor.root;
            }

            // Subclass values are merged last, into the same list, so their changes go out in the
            // same dispatch.
            mergeDescriptor(descriptor, changes);

            // With nothing changed, the persisted flag is left as it was and no signal is sent.
            if (changes.isEmpty()) {
                return false;
            }
            _persisted = false;
            // Derived values are compared only when a stored value changed.
            changes.addAll(getCalculatedChanges(calculatedOldValues));
            return true;
        } finally {
            // Dispatching after the unlock means listeners that read the part are not blocked by
            // the lock this thread held.
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Merges the subclass's own descriptor values, under the write lock, adding a PropertyChange
     * for each value that changes. The part values are already merged.
     */
    protected void mergeDescriptor(ArticleDescriptor descriptor, List<PropertyChange<T>> changes) {
    }

    /**
     * A key is accepted when it is valid for the part, its Folio or its Section, so the
     * operations of all three can modify the part.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        _readLock.lock();
        try {
            // The part's own key is checked first; the Folio and Section are loaded only when that
            // check fails.
            if (super.validateKey(key) || getFolio().validateKey(key)) {
                return true;
            }
            Section section = getSection();
            // A part without a Section accepts only the part or Folio keys.
            return section != null && section.validateKey(key);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * HIGH priority parts come first, then NORMAL, then LOW; within a priority the other parts
     * come before the Articles, and the Articles go by index.
     */
    @Override
    public int compareTo(FolioPart<?> another) {
        // Enum order decides: HIGH is declared first, so a HIGH part compares below a NORMAL one
        // and sorts ahead of it.
        int result = getDownloadPriority().compareTo(another.getDownloadPriority());
        if (result == 0) {
            // Ties go by sortIndex. An other part (-1) sorts before the Article with index 0, and
            // Article 2 sorts before Article 5.
            result = Integer.valueOf(sortIndex(this)).compareTo(sortIndex(another));
        }
        return result;
    }

    private static int sortIndex(FolioPart<?> part) {
        // Every non-Article part gets -1, below any Article index from 0 up, so two other parts
        // compare equal.
        return part instanceof Article ? ((Article) part).getIndex() : -1;
    }
}
