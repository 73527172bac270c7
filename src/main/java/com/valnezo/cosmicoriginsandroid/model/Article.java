/*
 * An ORMLite-persisted article whose fields are read and written under the read and write locks
 * inherited from FolioPart. The descriptor constructor fills the fields, joins the section and
 * enters the cache. mergeDescriptor later applies a newer descriptor, recording each changed value
 * as a PropertyChange. The scroll position is changed only through setScrollPosition, which has
 * its own change signal created in postConstruct. All instances share one DAO, built on first use
 * from the injected PersistenceManager.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.signal.ChangeSignalMessage;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory.SignalImpl;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * An Article of a Folio: a stack of pages with its overlays, shown at its index in the Folio. The
 * distribution metadata gives its download values and index; its own Folio.xml, read by
 * ArticleParse once it is installed, gives its title, layout and the rest.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

    /**
     * The column names, which are also the property names in the PropertyChange records built by
     * mergeDescriptor.
     */
    public static final String INDEX = "index";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String AUTHOR = "author";
    public static final String KICKER = "kicker";
    public static final String IS_ADVERTISEMENT = "isAdvertisement";
    public static final String HIDE_FROM_TOC = "hideFromToc";
    public static final String ORIENTATIONS = "orientations";
    public static final String LAYOUT = "layout";
    public static final String SMOOTH_SCROLLING = "smoothScrolling";
    public static final String SCROLL_POSITION = "articleScrollPosition";

    /**
     * Static, so it is injected for the class as a whole; getDao relies on it.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call and reused after that. The static _persistenceManager must
     * already be injected.
     */
    static Dao<Article, String> _dao = null;

    public static Dao<Article, String> getDao() throws SQLException {
        // Built lazily on the first call; every later call returns the same DAO.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }

        return _dao;
    }

    /**
     * Null until postConstruct runs; it is not a database column.
     */
    private SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    /**
     * -1 when the descriptor gave no index.
     */
    @DatabaseField(columnName = INDEX)
    private int _index = -1;

    @DatabaseField(columnName = TITLE)
    private String _title = null;

    @DatabaseField(columnName = DESCRIPTION, dataType = DataType.LONG_STRING)
    private String _description = null;

    @DatabaseField(columnName = AUTHOR)
    private String _author = null;

    @DatabaseField(columnName = KICKER)
    private String _kicker = null;

    @DatabaseField(columnName = IS_ADVERTISEMENT)
    private boolean _isAdvertisement = false;

    @DatabaseField(columnName = HIDE_FROM_TOC)
    private boolean _hideFromToc = false;

    /**
     * The columns below are set by the constructor and by mergeDescriptor, always under the write
     * lock.
     */
    @DatabaseField(columnName = ORIENTATIONS)
    private SupportedOrientations _orientations = null;

    /**
     * Only the Article's own Folio.xml gives it, so it stays null until that has been read.
     */
    @DatabaseField(columnName = LAYOUT)
    private LayoutType _layout = null;

    @DatabaseField(columnName = SMOOTH_SCROLLING)
    private SupportedOrientations _smoothScrolling = null;

    /**
     * Stored through Java serialization. It starts at BEGINNING, and mergeDescriptor never changes
     * it.
     */
    @DatabaseField(columnName = SCROLL_POSITION, dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Used by ORMLite and by injection.
     */
    Article() {
        // Needed for ORMLite
    }

    /**
     * Fields are assigned under the write lock; the Article then joins its Section and is added
     * to the cache. A cache failure is only logged, so the instance is still usable.
     */
    Article(ArticleDescriptor descriptor, Folio folio) {
        super(descriptor, folio);

        // _writeLock is inherited from FolioPart; every field assignment below happens while it is
        // held.
        _writeLock.lock();
        try {
            _index = safeAssign(descriptor.index);
            _title = descriptor.title;
            _description = descriptor.description;
            _author = descriptor.author;
            _kicker = descriptor.kicker;
            _isAdvertisement = safeAssign(descriptor.isAdvertisement);
            _hideFromToc = safeAssign(descriptor.hideFromToc);
            _orientations = descriptor.orientations;
            _layout = descriptor.layout;
            _smoothScrolling = descriptor.smoothScrolling;

            // The section is joined before the article is added to the cache.
            associateSection(sectionFor(descriptor, folio));

            try {
                addToCache(Article.class);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an Article to the database cache");
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void postConstruct() {
        // The base class is set up first, and the signal is created from the inherited
        // _signalFactory.
        super.postConstruct();

        // The scroll signal exists only from here on; the getter returns null before that.
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDescription() {
        _readLock.lock();
        try {
            return _description;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    public String getKicker() {
        _readLock.lock();
        try {
            return _kicker;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement() {
        _readLock.lock();
        try {
            return _isAdvertisement;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isHiddenFromToc() {
        _readLock.lock();
        try {
            return _hideFromToc;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getOrientations() {
        _readLock.lock();
        try {
            return _orientations;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Null until the Article's own Folio.xml has been read.
     */
    public LayoutType getLayout() {
        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getSmoothScrolling() {
        _readLock.lock();
        try {
            return _smoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True once the Article's own Folio.xml has been read into it, which is what gives it a
     * layout.
     */
    public boolean isArticleManifestLoaded() {
        // Goes through getLayout, so the read lock is taken.
        return getLayout() != null;
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalImpl<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * Stores the new position, as Folio.setScrollPosition does: the change signal goes out when
     * forceChangeSignal is set or when the window or focus index changes; a move of the pixel
     * offset alone is stored silently. The callback travels with the message.
     */
    public void setScrollPosition(ScrollPosition position, Object callback, boolean forceChangeSignal) {
        ScrollPosition oldPosition = _scrollPosition;

        _writeLock.lock();
        try {
            // An equal position stores nothing and leaves _persisted alone, though a forced signal
            // is still sent.
            if (!_scrollPosition.equals(position)) {
                forceChangeSignal = forceChangeSignal || !_scrollPosition.equalsIntervalIndexWindow(position);

                _scrollPosition = position;
                // Marks the article as needing to be saved again.
                _persisted = false;
            }
        } finally {
            _writeLock.unlock();
        }

        // Dispatched after the write lock is released, so handlers may call the getters.
        if (forceChangeSignal)
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, callback));
    }

    @Override
    protected void mergeDescriptor(ArticleDescriptor descriptor, List<PropertyChange<Article>> changes) {
        // descriptor.index is an Integer and is unboxed here, so the values are compared, not the
        // references; the same holds for the two Boolean checks below.
        if (descriptor.index != null && _index != descriptor.index) {
            changes.add(new PropertyChange<Article>(this, INDEX, _index, descriptor.index));
            _index = descriptor.index;
        }
        if (descriptor.title != null && !descriptor.title.equals(_title)) {
            changes.add(new PropertyChange<Article>(this, TITLE, _title, descriptor.title));
            _title = descriptor.title;
        }
        if (descriptor.description != null && !descriptor.description.equals(_description)) {
            changes.add(new PropertyChange<Article>(this, DESCRIPTION, _description, descriptor.description));
            _description = descriptor.description;
        }
        if (descriptor.author != null && !descriptor.author.equals(_author)) {
            changes.add(new PropertyChange<Article>(this, AUTHOR, _author, descriptor.author));
            _author = descriptor.author;
        }
        if (descriptor.kicker != null && !descriptor.kicker.equals(_kicker)) {
            changes.add(new PropertyChange<Article>(this, KICKER, _kicker, descriptor.kicker));
            _kicker = descriptor.kicker;
        }
        if (descriptor.isAdvertisement != null && _isAdvertisement != descriptor.isAdvertisement) {
            changes.add(new PropertyChange<Article>(this, IS_ADVERTISEMENT, _isAdvertisement, descriptor.isAdvertisement));
            _isAdvertisement = descriptor.isAdvertisement;
        }
        if (descriptor.hideFromToc != null && _hideFromToc != descriptor.hideFromToc) {
            changes.add(new PropertyChange<Article>(this, HIDE_FROM_TOC, _hideFromToc, descriptor.hideFromToc));
            _hideFromToc = descriptor.hideFromToc;
        }
        if (descriptor.orientations != null && descriptor.orientations != _orientations) {
            changes.add(new PropertyChange<Article>(this, ORIENTATIONS, _orientations, descriptor.orientations));
            _orientations = descriptor.orientations;
        }
        if (descriptor.layout != null && descriptor.layout != _layout) {
            changes.add(new PropertyChange<Article>(this, LAYOUT, _layout, descriptor.layout));
            _layout = descriptor.layout;
        }
        if (descriptor.smoothScrolling != null && descriptor.smoothScrolling != _smoothScrolling) {
            changes.add(new PropertyChange<Article>(this, SMOOTH_SCROLLING, _smoothScrolling, descriptor.smoothScrolling));
            _smoothScrolling = descriptor.smoothScrolling;
        }
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // Every instance uses the one shared static DAO.
        return getDao();
    }

    @Override
    public String toString() {
        // The id comes from getId in the base class.
        return "[Article " + getId() + "]";
    }
}
