/*
 * Background operation that logs the user out and then brings the entitlement data of paid folios
 * back in line with what the entitlement service still reports. Paid folios with a product id are
 * collected into a map keyed by product id, and their running downloads are canceled. When online,
 * each returned entitlement updates its folio and removes it from the map, and the folios left
 * over are cleared. When offline, or when fetching entitlements fails, only folios whose
 * entitlement type is integrator are cleared. Every folio update runs in its own persistence
 * transaction, and the library is persisted when any update reports a change.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.google.common.base.Strings;
import com.valnezo.cosmicoriginsandroid.auth.AuthenticationProvider;
import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.entitlement.Entitlement;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementException;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.utils.NetworkUtils;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

public class SignOut extends Operation<Void> {
    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    ConfigService _configService;

    protected SignOut(LibraryModel libraryModel) {
        super(libraryModel, true);
    }

    @Override
    protected void doWork() throws Throwable {
        // Collects whether any folio update reported a change; it decides the final persist.
        boolean shouldPersistChanges = false;

        // Logout runs first and unconditionally, so it still happens when the entitlement steps
        // below are skipped or fail.
        _authenticationProvider.logout();

        // When the config service reports this mode, nothing beyond the logout runs.
        if(_configService.isAdobeContentViewer()) {
            return;
        }

        final Map<String, Folio> integratorFolios = new HashMap<String, Folio>();

        for (final Folio folio : _libraryModel.getFolios().values()) {
            // Free folios and folios without a product id are left untouched. If two folios share
            // a product id, only the later one stays in the map.
            if (!folio.isFree() && !Strings.isNullOrEmpty(folio.getProductId())) {
                integratorFolios.put(folio.getProductId(), folio);

                // Only downloads whose current state-changing operation is a FolioDownload are
                // canceled; other operations keep running.
                if (folio.isDownloading() && folio.getEntitlementType() != null) {
                    Operation operation = folio.getCurrentStateChangingOperation();

                    if (operation != null && operation instanceof FolioDownload) {
                        operation.cancel();
                    }
                }
            }
        }

        if (_networkUtils.isOnline()) {
            try {
                List<Entitlement> entitlements = _entitlementService.getEntitlements();

                // A null list skips all updates, so no folio is cleared on this path.
                if (entitlements != null) {
                    for (Entitlement entitlement : entitlements) {
                        // For folios A (p1) and B (p2) and entitlements [p1], A gets p1's values
                        // here and is removed, which leaves B to be cleared below.
                        final Folio folio = integratorFolios.get(entitlement.productId);

                        if (folio != null) {
                            final FolioDescriptor folioDescriptor = new FolioDescriptor();

                            folioDescriptor.id = folio.getId();
                            // nullToEmpty stores missing entitlement fields as empty strings
                            // rather than null.
                            folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                            folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                            folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                            try {
                                // The transaction call sits to the left of || so it always runs;
                                // the flag stays true once any update has returned true.
                                shouldPersistChanges = _persistenceManager.createTransaction(new Callable<Boolean>() {
                                    @Override
                                    public Boolean call() throws Exception {
                                        return folio.updateWith(_key, folioDescriptor);
                                    }
                                }) || shouldPersistChanges;
                            } catch (SQLException ex) {
                                // A database failure is logged and the loop goes on. The folio is
                                // still removed below, so it is not cleared afterwards either.
                                DpsLog.e(DpsLogCategory.DATABASE, "There was a problem accessing the Database", ex);
                            }

                            // Removal marks the folio as matched; a second entitlement with the
                            // same product id then finds nothing and is logged below.
                            integratorFolios.remove(entitlement.productId);
                        } else {
                            DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %scould not complete because the folio could not be found.", entitlement.productId);
                        }
                    }

                    // Folios left in the map have no matching entitlement anymore
                    for (final Folio folio : integratorFolios.values()) {
                        final FolioDescriptor folioDescriptor = new FolioDescriptor();

                        folioDescriptor.id = folio.getId();
                        // Empty strings clear the folio's entitlement type and subscriber data.
                        folioDescriptor.entitlementType = "";
                        folioDescriptor.subscriberId = "";
                        folioDescriptor.subscriberType = "";

                        try {
                            shouldPersistChanges = _persistenceManager.createTransaction(new Callable<Boolean>() {
                                @Override
                                public Boolean call() throws Exception {
                                    return folio.updateWith(_key, folioDescriptor);
                                }
                            }) || shouldPersistChanges;
                        } catch (SQLException ex) {
                            DpsLog.e(DpsLogCategory.DATABASE, "There was a problem accessing the Database", ex);
                        }
                    }

                    if (shouldPersistChanges) {
                        _libraryModel.persist();
                    }
                }
            } catch (EntitlementException ex) {
                DpsLog.e(DpsLogCategory.AUTHENTICATION, ex, "exception while trying to get entitlements.");
                // If fetching fails, the fallback clears only folios whose entitlement type is
                // integrator.
                shouldPersistChanges = clearIntegratorEntitlements(integratorFolios) || shouldPersistChanges;
            }
        } else {
            // When offline the service cannot be asked, so the same integrator-only clearing is
            // used.
            shouldPersistChanges = clearIntegratorEntitlements(integratorFolios) || shouldPersistChanges;
        }

        // Persists the library when any update in this run reported a change.
        if (shouldPersistChanges) {
            _libraryModel.persist();
        }
    }

    /**
     * Clears the entitlement type and subscriber data of each folio whose entitlement type is
     * exactly integrator, each in its own transaction. Returns true when any update reported a
     * change; database errors are logged and that folio is skipped.
     */
    private boolean clearIntegratorEntitlements(Map<String, Folio> integratorFolios) {
        boolean shouldPersistChanges = false;

        for (final Folio folio : integratorFolios.values()) {
            if ("integrator".equals(folio.getEntitlementType())) {
                final FolioDescriptor folioDescriptor = new FolioDescriptor();

                folioDescriptor.id = folio.getId();
                folioDescriptor.entitlementType = "";
                folioDescriptor.subscriberId = "";
                folioDescriptor.subscriberType = "";

                try {
                    shouldPersistChanges = _persistenceManager.createTransaction(new Callable<Boolean>() {
                                            @Override
                                            public Boolean call() throws Exception {
                                                return folio.updateWith(_key, folioDescriptor);
                                            }
                                        }) || shouldPersistChanges;
                } catch (SQLException ex) {
                    DpsLog.e(DpsLogCategory.DATABASE, "There was a problem accessing the Database", ex);
                }
            }
        }

        return shouldPersistChanges;
    }
}
