/*
 * Exercises the library update end to end against the local StubServer, and tests the parsers and
 * services it uses on their own. watchUpdates hooks the model's change signal to collect each
 * LibraryUpdate as the model registers it. settle waits until none runs and every collected update
 * is done, and update starts one more through the model and then settles it. SwitchableFactory,
 * installed by useFactory, sends the app's requests to a closed port while offline is set, so a
 * single test can fail updates and then succeed in the same app. The last tests feed the XML
 * parsers small hand-made documents to check error codes and the rejection of an issue without an
 * id.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.AlertDialog;

import com.valnezo.cosmicoriginsandroid.distribution.DistributionParserException;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionXmlParser;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementParserException;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementService;
import com.valnezo.cosmicoriginsandroid.entitlement.EntitlementXmlParser;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementException;
import com.valnezo.cosmicoriginsandroid.entitlement.exceptions.EntitlementsRetrievalException;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryUpdate;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.DistributionException;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.MetadataRetrievalFailedException;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.net.HttpUrlConnectionFactory;
import com.valnezo.cosmicoriginsandroid.purchasing.Product;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.stubs.server.StubServer;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library update: the issue list of the fulfillment server and the entitlements of the entitlement
 * server become the folios of the library, an unchanged list is answered 304, and a server that cannot be
 * reached fails the update with a DistributionException.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

    /**
     * Product id of the paid sample issue, issue-02.
     */
    private static final String PAID_PRODUCT = "com.valnezo.cosmicorigins.issue02";

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    /** Collects every LibraryUpdate the model registers, as it registers it. */
    private static List<Operation<?>> watchUpdates(final LibraryModel model) {
        final List<Operation<?>> updates = new ArrayList<Operation<?>>();
        // Checked on every model change; the contains test keeps an update from being listed twice
        // while it signals several times.
        model.getChangedSignal().add(new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                Operation<?> operation = model.getCurrentStateChangingOperation();
                if (operation instanceof LibraryUpdate && !updates.contains(operation)) {
                    updates.add(operation);
                }
            }
        });
        return updates;
    }

    /**
     * Waits until every update seen has ended and none runs (the activity may start a second one when the
     * network reports itself connected); returns the last one.
     */
    private static Operation<?> settle(final LibraryModel model, final List<Operation<?>> updates) throws Exception {
        assertFalse("an update started", updates.isEmpty());
        // Polls for up to 30 seconds.
        assertTrue("updates ended", AppHarness.waitFor(() -> model.getCurrentStateChangingOperation() == null
                && updates.stream().allMatch(Operation::isDone), 30));
        return updates.get(updates.size() - 1);
    }

    /** Runs one more update of the model to its end and returns it. */
    private static Operation<?> update(LibraryModel model, List<Operation<?>> updates) throws Exception {
        int before = updates.size();
        // The change signal fires while update() itself runs, so the next line can already count
        // the new update.
        model.update();
        assertEquals("an update started", before + 1, updates.size());
        return settle(model, updates);
    }

    private static void assertSampleLibrary(Map<String, Folio> folios) {
        // Equality against a TreeSet compares only the keys, not their order.
        assertEquals(new TreeSet<String>(Arrays.asList("issue-01", "issue-02", "issue-03")), folios.keySet());
        Folio free = folios.get("issue-01");
        assertEquals("Cosmic Origins", free.getMagazineTitle());
        assertEquals("Issue 1", free.getFolioNumber());
        assertTrue(free.isFree());
        assertEquals(1, free.getPortraitPreviewVersion());
        assertEquals(1, free.getLandscapePreviewVersion());
        Folio paid = folios.get("issue-02");
        assertEquals("Issue 2", paid.getFolioNumber());
        assertFalse(paid.isFree());
        assertEquals(PAID_PRODUCT, paid.getProductId());
        assertEquals("price of the store", "$1.99", paid.getPrice());
        assertEquals("no entitlement granted", "", paid.getEntitlementType());
        Folio noCover = folios.get("issue-03");
        assertTrue(noCover.isFree());
        // A folio without a cover has neither preview version at 1 or above.
        assertTrue("no preview", noCover.getPortraitPreviewVersion() < 1 && noCover.getLandscapePreviewVersion() < 1);
    }

    @Test
    public void newUserGetsTheSampleLibraryAndKeepsItAfterARestart() throws Exception {
        AppHarness.server();
        LibraryModel model = AppHarness.get(LibraryModel.class);
        List<Operation<?>> updates = watchUpdates(model);

        // Setting up the activity is what starts the first update here.
        Robolectric.buildActivity(LibraryActivity.class).setup();
        Operation<?> update = settle(model, updates);

        // The message shows the throwable if the update did not complete.
        assertEquals(update.getThrowable() + "", OperationState.COMPLETED, update.getState());
        assertSampleLibrary(model.getFolios());

        // a new process reads the library from the database
        AppHarness.reset();
        MainApplication.getApplication().onCreate();
        LibraryModel restarted = AppHarness.get(LibraryModel.class);
        // A new model instance, so the folios checked next were not carried over in memory.
        assertNotSame(model, restarted);
        assertSampleLibrary(restarted.getFolios());
    }

    @Test
    public void unchangedIssueListIsAnswered304AndKeepsTheLibrary() throws Exception {
        StubServer server = AppHarness.server();
        LibraryModel model = AppHarness.get(LibraryModel.class);
        List<Operation<?>> updates = watchUpdates(model);

        update(model, updates);
        // The first request gets the full issue list.
        assertEquals(200, server.getLastIssueListStatus());
        Folio first = model.getFolios().get("issue-01");

        // The second request is answered 304 because nothing changed.
        Operation<?> second = update(model, updates);
        assertEquals(304, server.getLastIssueListStatus());
        assertEquals(second.getThrowable() + "", OperationState.COMPLETED, second.getState());
        // A 304 keeps the existing Folio objects instead of rebuilding them.
        assertSame("folio kept as it was", first, model.getFolios().get("issue-01"));
        assertSampleLibrary(model.getFolios());
    }

    /**
     * Hands out the app's connections to a port nothing listens on while offline is set; the seam is
     * HttpUtils' connection factory, which is there for tests.
     */
    private static final class SwitchableFactory extends HttpUrlConnectionFactory {
        /**
         * volatile because the test thread flips it while update threads read it.
         */
        volatile boolean offline;
        private final String _live;
        private final String _dead;

        SwitchableFactory() throws Exception {
            // Port 0 picks a free port; closing the socket at once leaves that port with nothing
            // listening on it.
            ServerSocket socket = new ServerSocket(0);
            _dead = "localhost:" + socket.getLocalPort() + "/";
            socket.close();
            // Only URLs containing this host-and-port text are rerouted, and the one port stands
            // for every server.
            _live = "localhost:" + StubServer.settingsPort() + "/";
        }

        @Override
        public HttpURLConnection createConnection(String url) {
            // For example, localhost:P/fulfillment becomes localhost:D/fulfillment while offline,
            // where P is the live port and D the dead one.
            return super.createConnection(offline ? url.replace(_live, _dead) : url);
        }
    }

    private static void useFactory(HttpUrlConnectionFactory factory) throws Exception {
        // Replaces the factory inside the graph's HttpUtils instance; the change lasts until the
        // harness is reset.
        Field field = HttpUtils.class.getDeclaredField("_httpFactory");
        field.setAccessible(true);
        field.set(AppHarness.get(HttpUtils.class), factory);
    }

    @Test
    public void unreachableServerFailsTheUpdateAndAlertsOnlyAnEmptyLibrary() throws Exception {
        AppHarness.server();
        SwitchableFactory factory = new SwitchableFactory();
        useFactory(factory);
        LibraryModel model = AppHarness.get(LibraryModel.class);
        List<Operation<?>> updates = watchUpdates(model);

        // a new user offline: the update fails and the empty library is explained
        factory.offline = true;
        // The activity may start more than one update here, and every one of them must fail.
        Robolectric.buildActivity(LibraryActivity.class).setup();
        Operation<?> update = settle(model, updates);
        for (Operation<?> failed : updates) {
            assertFailsWithDistributionException(failed);
        }
        assertTrue(model.getFolios().isEmpty());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("alert shown", alert);
        assertTrue(alert.isShowing());
        // The alert shows the exception's user-facing message unchanged.
        assertEquals(((DistributionException) update.getThrowable()).getUserFacingErrorMessage(),
                shadowOf(alert).getMessage().toString());

        // once the library has folios, a failing update keeps them and shows no alert
        factory.offline = false;
        // Online again, the update fills the library.
        update(model, updates);
        factory.offline = true;
        // Clearing the recorded dialogs means any later alert would show up as the latest.
        ShadowAlertDialog.reset();
        // The failed update leaves the folios in place and raises no alert.
        assertFailsWithDistributionException(update(model, updates));
        assertSampleLibrary(model.getFolios());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A connection that cannot even be opened fails a folio's metadata request as a network failure (12)
     * and a sign-in as a failed connection (26).
     */
    @Test
    public void aConnectionThatCannotBeOpenedFailsWithTheServicesOwnErrors() throws Exception {
        AppHarness.server();
        LibraryModel model = AppHarness.get(LibraryModel.class);
        // The library needs a folio before its metadata can be requested.
        update(model, watchUpdates(model));
        // Every connection comes back null, as if none could be opened.
        useFactory(new HttpUrlConnectionFactory() {
            @Override
            public HttpURLConnection createConnection(String url) {
                return null;
            }
        });
        DistributionService service = AppHarness.get(DistributionService.class);
        try {
            service.retrieveMetadata(model.getFolios().get("issue-01"));
            fail("metadata read");
        } catch (MetadataRetrievalFailedException e) {
            assertEquals(12, e.getErrorCode());
        }
        try {
            service.authenticate("reader@example.com", "stargazer");
            fail("signed in");
        } catch (EntitlementException e) {
            assertEquals(26, e.getErrorCode());
        }
    }

    private static void assertFailsWithDistributionException(Operation<?> update) {
        assertEquals(OperationState.FAILED, update.getState());
        assertTrue(update.getThrowable() + "", update.getThrowable() instanceof DistributionException);
    }

    /**
     * The receipt check of the update withholds an entitlement only for the codes 100, 103 and 25, so the
     * server's refusals must come out as those codes and any other error as 26.
     */
    @Test
    public void entitlementErrorsMapToTheCodesTheUpdateChecks() throws Exception {
        AppHarness.server();
        // the stand-in refuses every receipt as INVALID_PURCHASE
        try {
            AppHarness.get(EntitlementService.class).registerReceipt(PAID_PRODUCT,
                    new Receipt(Product.Type.SINGLE, PAID_PRODUCT, null, null, "receipt-data"));
            fail("receipt accepted");
        } catch (EntitlementException e) {
            assertEquals(100, e.getErrorCode());
        }

        EntitlementXmlParser parser = AppHarness.get(EntitlementXmlParser.class);
        // Each pair is a server error code and the error number it must become; INVALID_TICKET is
        // one of the other codes, and it falls to 26.
        String[][] cases = { { "INVALID_PURCHASE", "100" }, { "PUBLICATION_CONFIGURATION", "103" },
                { "NOT_FOUND", "25" }, { "INVALID_TICKET", "26" } };
        for (String[] c : cases) {
            try {
                parser.throwTicketParseError(error(c[0]));
                fail(c[0]);
            } catch (EntitlementException e) {
                assertEquals(c[0], Integer.parseInt(c[1]), e.getErrorCode());
                // The exception message comes from the error document's message element.
                assertEquals("m", e.getMessage());
            }
        }
        try {
            // The entitlements-retrieval variant maps NOT_FOUND to 25 as well.
            parser.throwEntitlementsRetrievalError(error("NOT_FOUND"));
            fail();
        } catch (EntitlementsRetrievalException e) {
            assertEquals(25, e.getErrorCode());
        }
        try {
            // A missing body is a parser error, not an entitlement error with a code.
            parser.throwReceiptRegistrationError(null);
            fail("no body");
        } catch (EntitlementParserException expected) {
        }
    }

    @Test
    public void issueWithoutIdMakesTheListUnreadable() throws Exception {
        // The id element is filled by String.format; an empty string gives an issue with an empty
        // id.
        String issue = "<issue><id>%s</id><targetDimensions>1024x768</targetDimensions></issue>";
        assertEquals(1, DistributionXmlParser.parseFolioCollectionXml(
                stream("<issues>" + String.format(issue, "a") + "</issues>")).size());
        try {
            // One issue with an empty id fails the whole list instead of being skipped.
            DistributionXmlParser.parseFolioCollectionXml(
                    stream("<issues>" + String.format(issue, "a") + String.format(issue, "") + "</issues>"));
            fail("list read");
        } catch (DistributionParserException expected) {
        }
    }

    private static InputStream error(String code) {
        // The error document holds the code and the message "m" that the assertions expect.
        return stream("<error><code>" + code + "</code><message>m</message></error>");
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
