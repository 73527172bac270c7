/*
 * Persists the non-Article parts of a Folio in their own ORMLite table through a lazily created
 * static Dao, which the base class reaches through getInternalDao. The descriptor constructor lets
 * FolioPart set the part fields, then joins the part to its Section and caches it while holding
 * the write lock.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A part of a Folio that is not an Article, such as the htmlresources shared by the Articles. It
 * is downloaded like an Article but never shown on its own.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call and reused after that. The static _persistenceManager must
     * already be injected.
     */
    static Dao<OtherFolioPart, String> _dao = null;

    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }

        return _dao;
    }

    /**
     * Used by ORMLite and by injection.
     */
    OtherFolioPart() {
        // Needed for ORMLite
    }

    /**
     * The part joins its Section and is added to the cache. A cache failure is only logged, so the
     * instance is still usable.
     */
    OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(descriptor, folio);

        _writeLock.lock();
        try {
            // sectionFor picks the named Section or the default one, and associateSection adds the
            // part to it.
            associateSection(sectionFor(descriptor, folio));

            try {
                addToCache(OtherFolioPart.class);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an OtherFolioPart to the database cache");
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        // Hands the base class the same static Dao that getDao creates.
        return getDao();
    }

    @Override
    public String toString() {
        // For example "[OtherFolioPart htmlresources]" for a part whose id is htmlresources.
        return "[OtherFolioPart " + getId() + "]";
    }
}
