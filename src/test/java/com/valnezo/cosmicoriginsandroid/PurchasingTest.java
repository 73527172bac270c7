/*
 * Drives LibraryActivity under Robolectric with AppHarness's server, holding the activity's
 * LibraryModel and the StubPurchasingService its purchasing factory hands out. Each test sets the
 * store's next purchase answer or its receipts, then starts a purchase from the options menu, from
 * a cover's button or through model.update(). It then polls through AppHarness.waitFor until the
 * model or the folio lets go of its state-changing operation. A handler added in setUp records the
 * class name of every operation the model takes on, so tests can say which operations ran. The
 * results are read from the entitlement state, the subscription table, the log and the latest
 * alert dialog.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.library.CoverView;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioPurchase;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.PurchasingException;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.model.Subscription;
import com.valnezo.cosmicoriginsandroid.purchasing.Product;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService.PurchaseResponse;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService.Response;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.purchasing.StubPurchasingService;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying on the library screen against the billing stand-in, which answers as a store where nothing
 * is paid for, and the stand-in entitlement server, which refuses every receipt: the subscribe menu
 * item, the buy button of the paid folio's cover, and the store step of the library update. Nothing
 * may come out entitled, and each refusal is handled as the code says.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {
    /**
     * Product id of the subscription, used in subscriptionReceipt and matched inside the library
     * update's log message.
     */
    private static final String SUBSCRIPTION = "com.valnezo.cosmicorigins.subscription.monthly";
    /**
     * Key of the paid folio in model.getFolios(); its cover is titled "Issue 2".
     */
    private static final String PAID_FOLIO = "issue-02";
    /**
     * Product id carried by folioReceipt.
     */
    private static final String PAID_PRODUCT = "com.valnezo.cosmicorigins.issue02";

    private LibraryActivity _activity;
    private LibraryModel _model;
    /**
     * Tests set its answers through setPurchaseResponseForTests and setReceiptsForTests before
     * triggering a purchase or an update.
     */
    private StubPurchasingService _store;
    /** The state-changing operations the model takes on, in order. */
    private final List<String> _modelOperations = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so everything the activity starts finds the server in
        // place; tearDown's AppHarness.reset is its pair.
        AppHarness.server();
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        _model = _activity._libraryModel;
        // The cast only holds while the factory hands out a StubPurchasingService; any other
        // service fails here with a ClassCastException.
        _store = (StubPurchasingService) _activity._purchasingServiceFactory.getPurchasingService();
        // The start-up operation must end before the handler below is added, so _modelOperations
        // starts empty and holds only what a test triggers; the first test asserts it stays empty.
        awaitIdleModel();
        _model.getChangedSignal().add(new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                // Read once per dispatch and recorded only when the changed property is
                // CURRENT_STATE_CHANGING_OPERATION and an operation is set, so the change back to
                // null adds nothing: a Subscribe that starts and ends leaves exactly
                // ["Subscribe"].
                Operation<?> operation = _model.getCurrentStateChangingOperation();
                for (PropertyChange<LibraryModel> change : changes) {
                    if (change.getPropertyName().equals(LibraryModel.CURRENT_STATE_CHANGING_OPERATION) && operation != null) {
                        _modelOperations.add(operation.getClass().getSimpleName());
                    }
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void subscribingFromTheMenuIsRefusedByTheStoreAndOnlyLogged() throws Exception {
        assertTrue(subscribeItem().isVisible());

        shadowOf(_activity).clickMenuItem(R.id.menu_subscribe);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With no purchase answer set, the store's own answer ends the flow; the match is
                // on a substring of any PURCHASING log line.
                return logged("PURCHASING", "Subscription dialog cancelled or failed.");
            }
        }));
        // Lets any work posted after the log line run before the state is checked.
        ShadowLooper.idleMainLooper();

        assertTrue("no Subscribe ran", _modelOperations.isEmpty());
        assertFalse(_model.isCurrentlySubscribed());
        assertTrue(_model.getSubscriptions().isEmpty());
        assertNull("a refusal by the store raises no alert", ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(subscribeItem().isVisible());
    }

    /**
     * A store answer other than ERROR goes to LibraryModel.subscribe; the server refuses the receipt,
     * and the PurchasingException's alert is shown with nothing subscribed.
     */
    @Test
    public void aSubscriptionReceiptTheServerRefusesSubscribesNothingAndAlerts() throws Exception {
        // OK with a receipt is not ERROR, so the flow reaches LibraryModel.subscribe and the
        // server's refusal of the receipt.
        _store.setPurchaseResponseForTests(new PurchaseResponse(Response.OK, subscriptionReceipt()));

        shadowOf(_activity).clickMenuItem(R.id.menu_subscribe);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        // The alert can appear before the Subscribe operation is released; waiting for an idle
        // model makes the operation list final.
        awaitIdleModel();

        assertEquals(string(R.string.alert_invalid_purchase), alertMessage());
        // Exactly one entry: a second name would mean a library update followed the failed
        // Subscribe.
        assertEquals("the failed Subscribe starts no library update", Arrays.asList("Subscribe"), _modelOperations);
        assertFalse(_model.isCurrentlySubscribed());
        assertTrue(_model.getSubscriptions().isEmpty());
        // Checks the database table as well as the model's in-memory list.
        assertEquals(0, Subscription.getDao().countOf());
        assertTrue(subscribeItem().isVisible());
    }

    @Test
    public void buyingThePaidFolioFromItsCoverIsRefusedAndLeavesItUnentitled() throws Exception {
        Folio folio = _model.getFolios().get(PAID_FOLIO);
        final Button buy = coverButton("Issue 2");
        // The price comes from the start-up update reading the store, formatted into the cover_buy
        // string.
        assertEquals(_activity.getString(R.string.cover_buy, "$1.99"), buy.getText().toString());

        // The operation has to be caught while it is registered, because a refusal can end it
        // during the click.
        Operation<?> purchase = clickBuy(buy, folio);
        assertTrue(purchase instanceof FolioPurchase);
        awaitRemoved(purchase, folio);

        assertEquals(OperationState.FAILED, purchase.getState());
        assertTrue(purchase.getThrowable() instanceof PurchasingException);
        assertUnentitled(folio);
        assertNull("a refusal by the store raises no alert", ShadowAlertDialog.getLatestAlertDialog());
        // Polled, because the cover updates its button after the folio drops the operation.
        assertTrue("the cover offers to buy again", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buy.isEnabled() && _activity.getString(R.string.cover_buy, "$1.99").equals(buy.getText().toString());
            }
        }));
    }

    /**
     * The other refusals of a folio purchase each alert and entitle nothing: billing unavailable, an
     * item the store says is owned but has no receipt for, and a receipt the server refuses.
     */
    @Test
    public void everyOtherRefusalOfAFolioPurchaseAlertsAndEntitlesNothing() throws Exception {
        Folio folio = _model.getFolios().get(PAID_FOLIO);

        // The same folio is bought three times in a row, so each refusal must leave it
        // purchasable; each call dismisses its own alert before the next one.
        assertPurchaseRefused(folio, new PurchaseResponse(Response.BILLING_UNAVAILABLE, null), R.string.alert_billing_unavailable);
        assertPurchaseRefused(folio, new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null), R.string.alert_no_receipt);
        assertPurchaseRefused(folio, new PurchaseResponse(Response.OK, folioReceipt()), R.string.alert_invalid_purchase);
    }

    /**
     * The start-up update read the empty store: the paid folio got the store's price and no entitlement.
     * Receipts the store holds are registered with the server, which refuses them, so they entitle
     * nothing either.
     */
    @Test
    public void theLibraryUpdateReadsTheStoreAndRefusedReceiptsEntitleNothing() throws Exception {
        Folio folio = _model.getFolios().get(PAID_FOLIO);
        assertEquals("$1.99", folio.getPrice());
        assertUnentitled(folio);
        assertFalse(_model.isCurrentlySubscribed());

        // Both receipts are handed to the next update; the log is cleared so that logged() only
        // sees lines from this update.
        _store.setReceiptsForTests(Arrays.asList(folioReceipt(), subscriptionReceipt()));
        ShadowLog.clear();
        _model.update();
        awaitIdleModel();

        // Substring match: only the end of the folio's failure message is fixed here.
        assertTrue(logged("LIBRARY_UPDATE", "failed. Folio not marked entitled."));
        assertTrue(logged("LIBRARY_UPDATE", "Receipt validation for subscription " + SUBSCRIPTION + " failed."));
        assertUnentitled(folio);
        assertFalse(_model.isCurrentlySubscribed());
        assertTrue(_model.getSubscriptions().isEmpty());
    }

    /**
     * Runs one buy with the given store answer and expects a FAILED purchase, the alert with the
     * given string id and no entitlement.
     */
    private void assertPurchaseRefused(Folio folio, PurchaseResponse answer, int alertId) throws Exception {
        _store.setPurchaseResponseForTests(answer);
        Operation<?> purchase = clickBuy(coverButton("Issue 2"), folio);
        awaitRemoved(purchase, folio);

        assertEquals(OperationState.FAILED, purchase.getState());
        assertEquals(string(alertId), alertMessage());
        assertUnentitled(folio);
        // Closes this alert so the next call reads a fresh one; this throws if no alert was
        // raised.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /**
     * Clicks the buy button and returns the purchase the folio took on, caught as it registers: a
     * refusal may end it before the click returns.
     */
    private static Operation<?> clickBuy(Button buy, final Folio folio) {
        // Every non-null operation seen in a change dispatch is kept; the first one is the
        // operation the click started.
        final List<Operation<?>> registered = new CopyOnWriteArrayList<Operation<?>>();
        Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                Operation<?> operation = folio.getCurrentStateChangingOperation();
                if (operation != null) {
                    registered.add(operation);
                }
            }
        };
        // The handler is added only around the click and removed right after, so later folio
        // changes such as the next purchase add nothing to the list.
        folio.getChangedSignal().add(handler);
        buy.performClick();
        folio.getChangedSignal().remove(handler);
        // An empty list means the click registered no operation on the folio.
        assertFalse("the click started a purchase", registered.isEmpty());
        return registered.get(0);
    }

    /** Waits until the operation is done and the folio has let it go. */
    private static void awaitRemoved(Operation<?> operation, final Folio folio) throws Exception {
        // First waits for the operation itself to finish, with a limit of 30, then polls until the
        // folio clears it, since the two happen separately.
        AppHarness.await(operation, 30);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folio.getCurrentStateChangingOperation() == null;
            }
        }));
    }

    private static void assertUnentitled(Folio folio) {
        // A null entitlement type and an empty one both count as not entitled.
        assertTrue(folio.getEntitlementType() == null || folio.getEntitlementType().isEmpty());
        assertTrue(folio.canPurchase());
        assertFalse(folio.canDownload());
        // A null operation also shows that no download was started by mistake after the refusal.
        assertNull("no download started", folio.getCurrentStateChangingOperation());
    }

    private static Receipt folioReceipt() {
        // A single-item receipt with null for both date arguments; the last argument is simply
        // "receipt-" followed by the product id.
        return new Receipt(Product.Type.SINGLE, PAID_PRODUCT, null, null, "receipt-" + PAID_PRODUCT);
    }

    private static Receipt subscriptionReceipt() {
        // Same shape as folioReceipt but typed SUBSCRIPTION, with the current time in the first
        // date argument.
        return new Receipt(Product.Type.SUBSCRIPTION, SUBSCRIPTION, new Date(), null, "receipt-" + SUBSCRIPTION);
    }

    private android.view.MenuItem subscribeItem() {
        // Runs the main looper first so a pending options-menu update shows in the item's
        // visibility.
        ShadowLooper.idleMainLooper();
        return shadowOf(_activity).getOptionsMenu().findItem(R.id.menu_subscribe);
    }

    /** The buy/view button of the cover whose title is the given one, once the grid shows it. */
    private Button coverButton(final String title) throws Exception {
        // A one-element array lets the anonymous Callable hand its result back; it stays null
        // until a cover with the title is laid out.
        final Button[] button = new Button[1];
        assertTrue("a cover titled " + title, waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<CoverView> covers = new ArrayList<CoverView>();
                AppHarness.collect(_activity.getWindow().getDecorView(), CoverView.class, covers);
                // Every cover is checked and the last match wins; the poll keeps going while the
                // grid has not shown the title yet.
                for (CoverView cover : covers) {
                    if (title.equals(((TextView) cover.findViewById(R.id.cover_title)).getText().toString())) {
                        button[0] = (Button) cover.findViewById(R.id.cover_button);
                    }
                }
                return button[0] != null;
            }
        }));
        return button[0];
    }

    private String alertMessage() {
        // Idles first so the dialog is shown; with no dialog at all this throws a
        // NullPointerException instead of failing an assertion.
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return shadowOf(alert).getMessage().toString();
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A contains match, so callers can pass just a fragment of the logged message.
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    private String string(int id) {
        return _activity.getString(id);
    }

    private void awaitIdleModel() throws Exception {
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _model.getCurrentStateChangingOperation() == null;
            }
        }));
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Every poll in this class shares the limit of 30 passed to AppHarness.waitFor.
        return AppHarness.waitFor(condition, 30);
    }
}
