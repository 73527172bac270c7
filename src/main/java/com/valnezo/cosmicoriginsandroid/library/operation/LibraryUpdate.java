/*
 * Refreshes the local folio library and subscription list from the distribution server and the
 * purchasing store, as one cancellable Operation. doWork first merges the server's folio
 * descriptors into the library, adding, updating or dropping folios. It then collects non-free
 * folios by product ID. Receipts, entitlements and store prices are layered onto those pending
 * descriptors, and each descriptor is written into its folio inside a persistence transaction. The
 * three working maps exist only during one doWork run. The library is persisted only if something
 * changed, and a distribution error is rethrown after all other work.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.ViewerException;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.entitlement.Entitlement;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementException;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.DistributionException;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.model.Subscription;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.purchasing.Product;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingServiceFactory;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

public class LibraryUpdate extends Operation<Void> {

    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject DistributionService _distributionService;
    @Inject FolioFactory _folioFactory;
    @Inject ConfigService _configService;

    /**
     * Keyed by folio ID. Every folio the server still lists is removed from it during the merge,
     * so what remains afterwards is the set of folios the server no longer knows.
     */
    Map<String,Folio> _pendingRemovals = null;
    /**
     * Keyed by product ID, holding a descriptor for each non-free folio still waiting for receipt,
     * entitlement and price data. Entries are removed as they are applied, so it should be empty
     * at the end of doWork.
     */
    Map<String,FolioDescriptor> _pendingNonFreeUpdates = null;
    /**
     * Uses the same product-ID keys as _pendingNonFreeUpdates and maps each one to the Folio that
     * its descriptor is finally written into.
     */
    Map<String,Folio> _allNonFreeFolios = null;

    public LibraryUpdate(LibraryModel libraryModel) {
        super(libraryModel, true);
        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    private LibraryModel _libraryModel;


    public void doWork() throws Throwable {

        _pendingRemovals = _libraryModel.getFolios().clone();
        _pendingNonFreeUpdates = new HashMap<String, FolioDescriptor>();
        _allNonFreeFolios = new HashMap<String, Folio>();

        // 1. Poll distribution for folio list
        DistributionService.GetFoliosResponse response = null;
        // A distribution error does not abort the run. It is held here so that receipts,
        // entitlements and prices still refresh for the folios already in the library, and it is
        // thrown only at the very end.
        DistributionException caughtException = null;

        // When this check is true no poll happens and response stays null, so the run rebuilds its
        // pending updates from the existing library instead.
        if (!_configService.isAdobeContentViewer()) {
            response = _distributionService.getFolios(
                    _libraryModel.getServerLastModifiedDate(), _configService
                            .getSupportedRenditionsAsServerString());
            try {
                checkResponse(response);
            } catch (DistributionException e) {
                // handleException only logs and may show a dialog; it never throws, which is why
                // the exception is stored here.
                handleException(e, response);
                caughtException = e; // store so we can rethrow later
            }
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        // Interruption is checked between every stage, so a cancelled run stops before starting
        // the next network or database step.
        checkForInterruption();

        // 1B. Merge updated and new folios with current library
        boolean processedLatestFolios = false;

        // A success without descriptors was already turned into the held exception by
        // checkResponse. It lands in the else branch like any failure.
        if (response != null && HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors != null) {
            processedLatestFolios = processLatestFolioList(response);
        } else {
            // A 304 (Not Modified) response means the server list is unchanged, so nothing is
            // merged. Folios that are neither viewable nor known to the server can still be
            // dropped.
            if (response != null && response.responseCode == 304) {
                processedLatestFolios = removeUnavailableFolios();
            }
            // With no fresh list, every existing non-free folio with a product ID is queued. Its
            // descriptor carries only the folio ID, so later stages can refresh its entitlement
            // and price.
            for (Folio folio : _libraryModel.getFolios().values()) {
                if (!folio.isFree() && !Strings.isNullOrEmpty(folio.getProductId())) {
                    FolioDescriptor fd = new FolioDescriptor();
                    fd.id = folio.getId();
                    _pendingNonFreeUpdates.put(folio.getProductId(), fd);
                    _allNonFreeFolios.put(folio.getProductId(), folio);
                }
                checkForInterruption();
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // 2. query inventory for list of purchases
        boolean processedPurchases = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
        // Either a folio change or a subscription change is enough to persist the library at the
        // end.
        boolean persistLibrary = processedLatestFolios || processedPurchases;

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // Stages 3 and 4 are skipped entirely when no non-free folio is pending.
        if (_pendingNonFreeUpdates.size() > 0) {
            // 3. get the grant entitlements for all purchased items
            updatePendingFolioDescriptorsWithEntitlements();
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
            checkForInterruption();
        }

        if (_pendingNonFreeUpdates.size() > 0) {
            // 4. update library with information about products from the store
            List<Product> products = getProducts();
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");

            checkForInterruption();
            // A null list means there is no purchasing service or the product query was
            // interrupted.
            if (products != null) {
                for (Product product : products) {
                    String productId = product.id;
                    FolioDescriptor folioDescriptor = _pendingNonFreeUpdates.get(productId);
                    updatePrice(folioDescriptor, product.price);
                    applyDescriptorForNonFreeFolio(productId, folioDescriptor);
                    _pendingNonFreeUpdates.remove(productId);
                }
                // Pending products that the store did not return are applied with an empty price,
                // so their price text becomes "".
                for (Iterator<Map.Entry<String, FolioDescriptor>> i = _pendingNonFreeUpdates.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, FolioDescriptor> en = i.next();
                    FolioDescriptor folioDescriptor = en.getValue();
                    updatePrice(folioDescriptor, null);
                    applyDescriptorForNonFreeFolio(en.getKey(), folioDescriptor);
                    i.remove();
                }
            } else {
                // Without store data, descriptor prices are left as they are. An entry stays
                // pending only when its folio cannot be found in _allNonFreeFolios.
                for (Iterator<Map.Entry<String, FolioDescriptor>> i = _pendingNonFreeUpdates.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, FolioDescriptor> en = i.next();
                    if(applyDescriptorForNonFreeFolio(en.getKey(), en.getValue())) {
                        i.remove();
                    }
                }
            }
            // Any pass through stage 4 forces a persist, however many descriptors were actually
            // applied.
            persistLibrary = true;

        }

        // Only the no-products branch can leave entries behind, namely those whose folio was
        // missing. This log records how many.
        if (_pendingNonFreeUpdates.size() > 0) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                    "expected to have processed all pending updates, but apparently %d still exists.",
                    _pendingNonFreeUpdates.size());
        }

        if (persistLibrary) {
            _libraryModel.persist(); 
        }

        // Cleared so the working maps do not keep folios alive between runs.
        _pendingRemovals = null;
        _pendingNonFreeUpdates = null;
        _allNonFreeFolios = null;

        // Thrown only after the library has been persisted, so the caller still sees the
        // distribution failure without losing the other updates.
        if (caughtException != null) {
            throw caughtException;
        }

    }

    /**
     * Used after a 304 response. It removes only folios that are not viewable and whose current
     * server version is -1, and returns whether any were removed.
     */
    private boolean removeUnavailableFolios() throws SQLException {
        boolean processedLatestFolios;
        final List<Folio> removedFolios = new ArrayList<Folio>();
        // collect folios that are not viewable and no longer known to the server
        for (Folio folio : _pendingRemovals.values()) {
            if (!folio.isViewable() && folio.getCurrentServerVersion() == -1) {
                removedFolios.add(folio);
            }
        }
        processedLatestFolios = removedFolios.size() > 0;
        if (processedLatestFolios) {
            // remove folios we need to remove
            _persistenceManager.createTransaction(new Callable<Void>() {
                public Void call() throws Exception {
                    _libraryModel.removeFolios(_key, removedFolios);
                    for (Folio folio : removedFolios) {
                        folio.unpersist();
                    }
                    return null;
                }
            });
        }
        return processedLatestFolios;
    }

    /**
     * Merges the server descriptor list. Known IDs are updated or queued, unknown IDs become new
     * folios, and folios left in _pendingRemovals are either marked for deletion or removed.
     * Returns true if any folio was added, removed or changed.
     */
    private boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws SQLException {
        boolean processedLatestFolios = false;
        List<Folio> newLatestFolios = new ArrayList<Folio>();
        final List<Folio> removedFolios = new ArrayList<Folio>();

        for (FolioDescriptor fd : response.descriptors) {

            Folio existing = _pendingRemovals.get(fd.id);

            if (existing != null) {
                // The call sits before || so it runs for every descriptor, even after the flag is
                // already true.
                processedLatestFolios = processUpdatedFolioDetails(fd, existing) || processedLatestFolios;
            } else {
                Folio folio = _folioFactory.createFolio(fd);
                newLatestFolios.add(folio);
                // New paid folios are not completed here. They are queued for the receipt,
                // entitlement and price stages.
                if (!fd.isFree && !Strings.isNullOrEmpty(fd.productId)) {
                    _pendingNonFreeUpdates.put(fd.productId, fd);
                    _allNonFreeFolios.put(fd.productId, folio);
                }
            }
        }
        // note: some of these may no longer be viewable
        for (Folio folio : _pendingRemovals.values()) {
            // A viewable folio that is gone from the server is only marked for deletion. A
            // non-viewable one is removed in the transaction below.
            if (folio.isViewable()) {                
                folio.markForDeletion(_key);
            } else {
                removedFolios.add(folio);
            }
        }

        if (newLatestFolios.size() > 0) {
            _libraryModel.addFolios(_key, newLatestFolios);
            processedLatestFolios = true;
        }
        if (removedFolios.size() > 0) {
            _persistenceManager.createTransaction(new Callable<Void>() {
                public Void call() throws Exception {
                    _libraryModel.removeFolios(_key, removedFolios);
                    for (Folio folio : removedFolios) {
                        folio.unpersist();
                    }
                    return null;
                }
            });
            processedLatestFolios = true;
        }
        
        // this date is set regardless
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);
        
        return processedLatestFolios;
    }

    /**
     * Either defers an existing paid folio to the non-free stages or writes the descriptor into it
     * at once, returning whether the folio changed.
     */
    private boolean processUpdatedFolioDetails(final FolioDescriptor fd,
            final Folio existing) {
        boolean processedLatestFolios = false;

        // A folio that becomes free loses its price text. For example, a paid existing folio with
        // a free descriptor gets price "" and is then written immediately by the else branch
        // below.
        if (!existing.isFree() && fd.isFree) {
            fd.price = "";
        }

        // Removing the ID marks the folio as still known to the server, so it survives the removal
        // pass in processLatestFolioList.
        _pendingRemovals.remove(fd.id);

        // The write is deferred only when both the old and new versions are paid and both have
        // product IDs. Otherwise updateWith runs now, and its result reports a change.
        if (!existing.isFree() && !fd.isFree
                && !Strings.isNullOrEmpty(existing.getProductId())
                && !Strings.isNullOrEmpty(fd.productId)) {
            _pendingNonFreeUpdates.put(fd.productId, fd);
            _allNonFreeFolios.put(fd.productId, existing);
        } else {
            try {
                processedLatestFolios = _persistenceManager.createTransaction(
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                return existing.updateWith(_key, fd);
                            }
                        }).booleanValue();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "There was a problem accessing the Database", e);
            }
        }

        return processedLatestFolios;
    }

    /**
     * Queries the store for every pending product ID. Returns null if there is no purchasing
     * service or the call is interrupted.
     */
    private List<Product> getProducts() {
        List<Product> products = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(
                        new ArrayList<String>(_pendingNonFreeUpdates.keySet()));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                    e,
                    "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    private void updatePendingFolioDescriptorsWithEntitlements() {
        // A copy of the pending map. Each entitled product is struck from it, so what remains is
        // the set of descriptors whose entitlement fields must be cleared.
        Map<String, FolioDescriptor> noEntitlements = new HashMap<String, FolioDescriptor>(
                _pendingNonFreeUpdates);
        List<Entitlement> orphanedEntitlements = null;

        try {
            orphanedEntitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e,
                    "exception while trying to get entitlements.");
        }

        // If the service fails, descriptors keep their fields. When a list does arrive, any
        // pending product without an entitlement has all three fields blanked, including a
        // "receipt" type set in stage 2.
        if (orphanedEntitlements != null) {
            for (Entitlement en : orphanedEntitlements) {

                FolioDescriptor fd = _pendingNonFreeUpdates.get(en.productId);

                if (fd != null) {
                    // nullToEmpty ensures none of the three fields is null after this stage.
                    fd.entitlementType = Strings.nullToEmpty(en.type);
                    fd.subscriberId = Strings.nullToEmpty(en.subscriberId);
                    fd.subscriberType = Strings.nullToEmpty(en.subscriberType);
                    noEntitlements.remove(en.productId);
                } else {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT,
                            "productID: [%s] is entitled, but unavailable in our non-free list.",
                            en.productId);
                }
            }
            for (Iterator<FolioDescriptor> i = noEntitlements.values().iterator(); i
                    .hasNext();) {
                FolioDescriptor fd = i.next();
                fd.entitlementType = "";
                fd.subscriberId = "";
                fd.subscriberType = "";
            }
        }
    }

    // also gather up pending subscriptions
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        boolean subscriptionListUpdated = false;
        List<Receipt> receipts = null;
        // Starts with every known subscription. Each one seen in a receipt is removed, and
        // whatever remains at the end is deleted.
        Map<String, Subscription> allOldSubscriptions = _libraryModel.getSubscriptions().clone();
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                receipts = _purchasingServiceFactory.getPurchasingService()
                        .getReceipts();
            }
        } catch (InterruptedException e) {
            DpsLog.e(
                    DpsLogCategory.LIBRARY_UPDATE,
                    e,
                    "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }
        if (receipts != null) {
            for (Receipt r : receipts) {
                if (r.type == Product.Type.SINGLE) {
                    FolioDescriptor folioDescriptor = _pendingNonFreeUpdates
                            .get(r.productId);
                    if (folioDescriptor != null) {
                        // register the receipt only if the folio has no entitlement yet
                        Folio existingFolio = _libraryModel.getFolios().get(folioDescriptor.id);
                        // A receipt is registered only for a folio without an entitlement type, so
                        // an existing entitlement is never overwritten here.
                        boolean hasExistingEntitlement = !Strings.isNullOrEmpty(existingFolio.getEntitlementType());
                        if(!hasExistingEntitlement) {
                            try {
                                _entitlementService.registerReceipt(folioDescriptor.id, r);
                                folioDescriptor.entitlementType = "receipt";
                            } catch (Exception e) {
                                // only these error codes withhold the entitlement
                                if (e instanceof ViewerException) {
                                    ViewerException ve = (ViewerException) e;
                                    // Only error codes 100, 103 and 25 withhold the entitlement.
                                    // For example, code 103 leaves the type unset, while any other
                                    // code, or any non-ViewerException failure, still sets
                                    // "receipt".
                                    boolean fatalErrorCode = ve.getErrorCode() == 100 ||
                                                             ve.getErrorCode() == 103 ||
                                                             ve.getErrorCode() == 25;
                                    
                                    if (fatalErrorCode) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                                                    e,
                                                    "Receipt validation for %s failed. Folio not marked entitled.",
                                                    folioDescriptor.productId);
                                    } else {
                                        folioDescriptor.entitlementType = "receipt";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                                                    e,
                                                    "Receipt validation for %s failed. Folio marked entitled anyway.",
                                                    folioDescriptor.productId); 
                                    }
                                } else {
                                    folioDescriptor.entitlementType = "receipt";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                                            e,
                                            "Receipt validation for %s failed. Folio marked entitled anyway.",
                                            folioDescriptor.productId);
                                }
                            }
                        }
                    } else {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE,
                                "productID: [%s] has a receipt, but unavailable in our non-free list.",
                                r.productId);
                    }
                } else if (r.type == Product.Type.SUBSCRIPTION) {
                    // Subscriptions are matched against the library by hash key, not by product
                    // ID.
                    Subscription subscription = _folioFactory.createSubscription(r);
                    Subscription oldSub = _libraryModel.getSubscriptions().get(subscription.getHashKey());
                    if (oldSub == null) { //if there is no existing sub; register for an entitlement
                        try
                        {
                        // The subscription is added only if registration succeeds. On failure it
                        // is neither added nor counted as a change.
                        _entitlementService.registerSubscriptionReceipt(r);
                        
                        List<Subscription> fudge = Arrays.asList(subscription);
                        _libraryModel.addSubscriptions(_key, fudge);
                        subscriptionListUpdated = true;
                        }
                        catch(Exception e)
                        {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                                    e,
                                    "Receipt validation for subscription %s failed. Not added to subscription list",
                                    r.productId);
                        }
                    } else {
                        // updateWith sits before || so every existing subscription is refreshed,
                        // even after a change was already recorded.
                        subscriptionListUpdated = oldSub.updateWith(_key, r) || subscriptionListUpdated;
                    }
                    // Removing the key keeps this subscription out of the deletion set, whether it
                    // was new, updated or failed to register.
                    allOldSubscriptions.remove(subscription.getHashKey());
                }
            }
        }
        // This also runs when receipts is null. With no purchasing service or an interrupted
        // query, every known subscription is removed.
        if (allOldSubscriptions.size() > 0) {
            final ArrayList<Subscription> removedSubs = new ArrayList<Subscription>(
                    allOldSubscriptions.values());
            // The model removal happens outside the transaction. Only unpersisting each
            // subscription runs inside it.
            _libraryModel.removeSubscriptions(_key, removedSubs);
            _persistenceManager.createTransaction(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Subscription sub : removedSubs) {
                        sub.unpersist();
                    }
                    return null;
                }
            });
        }
        return subscriptionListUpdated;
    }

    // returns true if the folio was found
    private boolean applyDescriptorForNonFreeFolio(String key, final FolioDescriptor fdToUpdate) {
        final Folio folio = _allNonFreeFolios.get(key);
        boolean processedLatestFolios = false;
        if (folio != null) {
            try {
                _persistenceManager.createTransaction(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        folio.updateWith(_key, fdToUpdate);
                        return null;

                    }
                });
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "There was a problem accessing the Database", e);
            }
            processedLatestFolios = true;
        } else {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                    "A pending update for folio with product ID %s cannot complete because the folio cannot be found.",
                    key);
        }
        return processedLatestFolios;
    }

    private void handleException(final DistributionException e, final DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                "Unable to check response code after attempting to get folios from distribution server. Response: %s",
                response);
        // inform user polling distribution failed
        if(_libraryModel.getFolios().isEmpty()) {
            // posted, since the update can fail before the activity that started it has resumed
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // The current activity may be gone by the time the post runs, in which case
                    // nothing is shown.
                    if (MainApplication.getCurrentActivity() == null) {
                        return;
                    }
                    String message = e.getUserFacingErrorMessage();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            MainApplication.getCurrentActivity());
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

    }

    /**
     * Throws code 55 for a missing response or a success with no descriptors. Throws code 35,
     * carrying the HTTP code, for any other non-success except 304. For example, 500 gives code 35
     * with 500, and 304 passes.
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(55, "UpdateLibrary Failed due to null response", null, null, 0);
        } else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
            throw new DistributionException(35, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    private void updatePrice(FolioDescriptor folioDescriptor, String productPrice) {
        // A null or empty store price becomes "", so the price is never null after this call.
        if (!Strings.isNullOrEmpty(productPrice)) {
            folioDescriptor.price = productPrice;
        } else {
            folioDescriptor.price = "";
        }
    }
}
