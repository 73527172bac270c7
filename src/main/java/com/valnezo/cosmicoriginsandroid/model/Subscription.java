/*
 * Records one subscription term, a product id with a start date and an end date, as an ORMLite row
 * in which product id and start date form a unique pair. Instances come from a subscription
 * Receipt or from the database. In both cases postConstruct must run after the fields and injected
 * members are set, because it builds the hash key from them and creates the change signal.
 * updateWith only moves the end date, and persist writes the row in a transaction only while
 * _persisted is false.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.persistence.Persistable;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.persistence.PostConstruct;
import com.valnezo.cosmicoriginsandroid.purchasing.Product;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;

@DatabaseTable
public class Subscription
        implements Persistable, PostConstruct {

    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String PRODUCT_ID = "productId";

    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call, with Integer keys matching the generated _id.
     */
    static Dao<Subscription, Integer> _dao = null;

    public static Dao<Subscription, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Subscription.class, Integer.class);
        }

        return _dao;
    }

    /**
     * Assigned by ORMLite when the row is inserted, and 0 until then.
     */
    @DatabaseField(generatedId = true)
    int _id;

    @DatabaseField(columnName = PRODUCT_ID, uniqueCombo = true)
    String _productId;

    @DatabaseField(columnName = START_DATE, uniqueCombo = true)
    Date _startDate;
    @DatabaseField(columnName = END_DATE)
    Date _endDate;

    /**
     * Built in postConstruct from product id and start date. updateWith refuses to change either
     * of these, so the key stays valid for the life of the object.
     */
    private SubscriptionHashKey _hashKey;

    // Instantiated by Dagger
    @Inject
    LibraryModel _libraryModel;
    @Inject
    SignalFactory _signalFactory;
    /**
     * Created in postConstruct. updateWith dispatches on it, so it must exist before an end date
     * can change.
     */
    private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;

    /**
     * True for rows loaded from the database. It becomes false after construction from a Receipt
     * or after an end-date change, and persist sets it back to true.
     */
    boolean _persisted = true;

    Subscription() {
        // needed by ORMLite
    }

    /**
     * Rejects receipts of any type other than SUBSCRIPTION. The new object starts unpersisted, so
     * the first persist inserts it.
     */
    Subscription(Receipt receipt) {
        if (receipt.type != Product.Type.SUBSCRIPTION) {
            throw new IllegalArgumentException("Subscription receipt needed.");
        }

        _productId = receipt.productId;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
        _persisted = false;
    }

    @Override
    public void postConstruct() {
        _hashKey = new SubscriptionHashKey(_productId, _startDate);
        _changedSignal = _signalFactory.createSignal();
    }

    /**
     * Returns true and dispatches a one-item change list only when the receipt carries a non-null
     * end date that differs from the stored one. A null end date, or one equal to the stored one,
     * returns false with no signal.
     */
    public boolean updateWith(ModificationKey modificationKey, Receipt receipt) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
        }

        List<PropertyChange<Subscription>> changes = new ArrayList<>();
        boolean res = false;

        // Throws if either identity field differs, which keeps _hashKey consistent with the
        // fields.
        if ((!receipt.productId.equals(_productId)) ||
                (!receipt.subscriptionStartDate.equals(_startDate))) {
            throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");
        }

        if (receipt.subscriptionEndDate != null) {
            if (!receipt.subscriptionEndDate.equals(_endDate)) {
                PropertyChange<Subscription> changed = new PropertyChange<>(this, Subscription.END_DATE, _endDate, receipt.subscriptionEndDate);
                changes.add(changed);
                _endDate = receipt.subscriptionEndDate;
                _persisted = false;
            }
        }

        if (changes.size() > 0) {
            _changedSignal.dispatch(changes);
            res = true;
        }

        return res;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public String getProductId() {
        return _productId;
    }

    public SubscriptionHashKey getHashKey() {
        return _hashKey;
    }

    public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
        return _changedSignal;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).
                add("productId", _productId).
                add("startDate", _startDate).
                add("endDate", _endDate).
                toString();
    }

    /**
     * Uses all three fields, unlike SubscriptionHashKey. Two terms for the same product and start
     * date but with different end dates are therefore unequal here, yet share a hash key.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                _productId,
                _startDate,
                _endDate);
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;

        if (obj instanceof Subscription) {
            Subscription subscription = (Subscription) obj;
            res = (Objects.equal(this._productId, subscription._productId) &&
                    Objects.equal(this._startDate, subscription._startDate) &&
                    Objects.equal(this._endDate, subscription._endDate));

        }

        return res;
    }

    /**
     * Inserts or updates with createOrUpdate, which uses _id to tell the two cases apart, then
     * marks the object persisted. An already persisted object causes no database write.
     */
    @Override
    public void persist() throws SQLException {
        _persistenceManager.createTransaction(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (!_persisted) {
                            Dao<Subscription, Integer> dao = getDao();
                            dao.createOrUpdate(Subscription.this);
                            _persisted = true;
                        }

                        return null;
                    }
                }
        );
    }

    /**
     * Deletes the row matching this object's id whatever the value of _persisted, and leaves
     * _persisted unchanged.
     */
    @Override
    public void unpersist() throws SQLException {
        _persistenceManager.createTransaction(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Dao<Subscription, Integer> dao = getDao();
                        dao.delete(Subscription.this);
                        return null;
                    }
                }
        );
    }

    /**
     * Accepts exactly the keys that the injected LibraryModel accepts, so _libraryModel must be
     * injected before this is called.
     */
    public boolean validateKey(ModificationKey modificationKey) {
        return _libraryModel.validateKey(modificationKey);
    }

    /**
     * Identity of a subscription term for use as a map or set key: product id plus start date,
     * ignoring the end date, so an updated term keeps the same key.
     */
    public static class SubscriptionHashKey {
        protected final String _productId;
        protected final Date _startDate;

        public SubscriptionHashKey(String productId, Date startDate) {
            this._productId = productId;
            this._startDate = startDate;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                    _productId,
                    _startDate);
        }

        @Override
        public boolean equals(Object obj) {
            boolean res = false;

            if (obj instanceof SubscriptionHashKey) {
                SubscriptionHashKey subscription = (SubscriptionHashKey) obj;
                res = (Objects.equal(this._productId, subscription._productId) &&
                        Objects.equal(this._startDate, subscription._startDate));

            }

            return res;
        }
    }
}
