/*
 * Tests the app's base layer in two groups run by Enclosed. Plain needs no Android and checks
 * signal dispatch, version comparison and the wrapping iterator. InApp runs under Robolectric
 * against the app graph from AppHarness and drives a Steps operation whose worker blocks on a
 * semaphore before each step, so each test moves the work forward by releasing permits. Every
 * signal of the operation appends a word to _heard, and the tests compare that list against the
 * exact order of events they expect. tearDown resets the harness, so no registered operation or
 * changed setting carries over to the next test.
 */
package com.valnezo.cosmicoriginsandroid;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.model.Marketplace;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingArrayList;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingHashMap;
import com.valnezo.cosmicoriginsandroid.stubs.server.StubServer;
import com.valnezo.cosmicoriginsandroid.utils.DpsIterator;
import com.valnezo.cosmicoriginsandroid.utils.JavascriptApiUtils;
import com.valnezo.cosmicoriginsandroid.utils.Version;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationManager;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationOwner;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The foundation the app's jobs stand on: operations run through the operation manager and their
 * owner, signals, signaling collections, the settings file and the viewer version.
 */
@RunWith(Enclosed.class)
public class FoundationTest {

    /** What needs no Android. */
    public static class Plain {
        @Test
        public void signalCallsHandlersAddedOnceAndNotRemovedOnes() {
            SignalFactory.SignalImpl<String> signal = new SignalFactory().createSignal();
            final List<String> heard = new ArrayList<String>();
            Signal.Handler<String> always = m -> heard.add("always " + m);
            Signal.Handler<String> removed = m -> heard.add("removed " + m);
            signal.add(always);
            // Adding the same handler twice still calls it once per dispatch; the expected list
            // holds a single "always 1".
            signal.add(always);
            // The once-handler hears only the first dispatch.
            signal.addOnce(m -> heard.add("once " + m));
            signal.add(removed);
            // Removed before any dispatch, so it never appears in the list.
            signal.remove(removed);
            // a handler may take itself off while the signal dispatches (AuthenticationHandler does)
            signal.add(new Signal.Handler<String>() {
                @Override
                public void onDispatch(String m) {
                    heard.add("self " + m);
                    // Removing itself inside onDispatch must not break the running dispatch, and
                    // the second dispatch no longer reaches it.
                    signal.remove(this);
                }
            });
            signal.dispatch("1");
            signal.dispatch("2");
            // Handlers run in the order they were added, which is why "once 1" comes before "self
            // 1".
            assertEquals(Arrays.asList("always 1", "once 1", "self 1", "always 2"), heard);
        }

        @Test
        public void viewerVersionComparesPartByPartAndShowsCompactly() {
            Version viewer = MainApplication.VIEWER_VERSION;
            // A zero last part is dropped: 29.2.0 shows as "29.2", while 29.2.1 keeps all three
            // parts.
            assertEquals("29.2", viewer.toCompactString());
            assertEquals("29.2.1", new Version(29, 2, 1).toCompactString());
            // FolioDownload refuses a folio whose target viewer version is above the viewer's
            assertTrue(new Version(29, 10, 0).compareTo(viewer) > 0);
            assertTrue(new Version(29, 2, 1).compareTo(viewer) > 0);
            assertTrue(new Version(28, 9, 9).compareTo(viewer) < 0);
            // equals holds against the viewer version itself, which is 29.2.0.
            assertEquals(new Version(29, 2, 0), viewer);
        }

        @Test
        public void wrappingIteratorReturnsEachItemOnce() {
            List<String> walked = new ArrayList<String>();
            // Starting at index 1 with OUTWARD_LOW_INDEX_FIRST and wrapping on, the walk goes b
            // (1), a (0), c (2), d (3), returning each item once.
            DpsIterator<String> iterator = new DpsIterator<String>(Arrays.asList("a", "b", "c", "d"), 1,
                    DpsIterator.TraversalType.OUTWARD_LOW_INDEX_FIRST, true);
            while (iterator.hasNext()) {
                walked.add(iterator.next());
            }
            assertEquals(Arrays.asList("b", "a", "c", "d"), walked);
        }
    }

    /** Operations, settings and signaling collections in the app's graph. */
    @RunWith(RobolectricTestRunner.class)
    public static class InApp {
        /**
         * Handlers add to this list from the worker thread while the test thread reads it, hence
         * the copy-on-write list.
         */
        private final List<String> _heard = new CopyOnWriteArrayList<String>();
        /**
         * Owner given to each new operation; waiterIsLetGoWhenRunningWorkEnds sets it to null
         * before creating one.
         */
        private LibraryModel _owner;

        @Before
        public void setUp() {
            _owner = AppHarness.get(LibraryModel.class);
        }

        @After
        public void tearDown() throws Exception {
            AppHarness.reset();
        }

        @Test
        public void operationCompletesThroughManagerAndOwner() throws Exception {
            final List<Integer> ownerSizes = new CopyOnWriteArrayList<Integer>();
            // Records the size of the owner's operation map each time that map changes.
            _owner.getCurrentOperations().getChangedSignal().add(m -> ownerSizes.add(m.size()));
            Steps op = create(2, true, true);
            // create alone registers the operation with the manager and with its owner, before
            // start is ever called.
            assertTrue(managed(op));
            assertSame(op, _owner.getCurrentOperations().get(op.getId()));
            // Registration changed the owner's map once, leaving it with one entry.
            assertEquals(Arrays.asList(1), ownerSizes);

            op.start(AppHarness.get(BackgroundExecutor.class));
            // Two steps need two permits; after the second, the worker finishes on its own.
            op._go.release(2);
            awaitHeard("removed");
            assertEquals(Arrays.asList("ACTIVE", "progress 1", "progress 2", "COMPLETED", "done", "removed"), _heard);
            assertFalse(managed(op));
            assertEquals(Arrays.asList(1, 0), ownerSizes);
            // cleanUp does not run on a successful completion; the failure and cancel tests each
            // expect exactly one call.
            assertEquals(0, op._cleanUps.get());
            // A finished operation cannot be started again; start throws DoubleStartException.
            try {
                op.start(AppHarness.get(BackgroundExecutor.class));
                fail("started twice");
            } catch (Operation.DoubleStartException expected) {
            }
        }

        @Test
        public void failureEndsTheOperationKeepingItsCause() throws Exception {
            Steps op = create(1, true, true);
            IOException cause = new IOException("disk gone");
            // Thrown by doWork once the last step has reported its progress.
            op._failure = cause;
            op.start(AppHarness.get(BackgroundExecutor.class));
            op._go.release();
            awaitHeard("removed");
            assertEquals(Arrays.asList("ACTIVE", "progress 1", "FAILED", "done", "removed"), _heard);
            // getThrowable keeps the very exception doWork threw, not a wrapper.
            assertSame(cause, op.getThrowable());
            // A terminal failure runs cleanUp once and unregisters the operation.
            assertEquals(1, op._cleanUps.get());
            assertFalse(managed(op));
            assertFalse(_owner.getCurrentOperations().containsKey(op.getId()));
        }

        /** SignIn and FolioDownload fail this way, so they can be resumed. */
        @Test
        public void nonTerminalFailureStaysWithItsOwnerAndResumesFromTheStart() throws Exception {
            // failureTerminal false: a failure leaves the operation registered and resumable.
            final Steps op = create(1, true, false);
            op._failure = new IOException("offline");
            op.start(AppHarness.get(BackgroundExecutor.class));
            op._go.release();
            awaitHeard("done");
            assertEquals(Arrays.asList("ACTIVE", "progress 1", "FAILED", "done"), _heard);
            // A non-terminal failure runs no cleanUp.
            assertEquals(0, op._cleanUps.get());
            assertTrue(managed(op));
            assertSame(op, _owner.getCurrentOperations().get(op.getId()));

            _heard.clear();
            // the worker makes the operation startable again just after "done"
            assertTrue(AppHarness.waitFor(op::resume, 10));
            // Resuming clears the throwable of the failed run.
            assertNull(op.getThrowable());
            // doWork runs again from step 1, so it needs one more permit. _failure was cleared by
            // the first run, so this time the work completes.
            op._go.release();
            awaitHeard("removed");
            // the same progress again is not signaled
            assertEquals(Arrays.asList("ACTIVE", "COMPLETED", "done", "removed"), _heard);
            assertFalse(managed(op));
        }

        @Test
        public void cancelStopsRunningWorkAtItsNextCheck() throws Exception {
            Steps op = create(3, true, true);
            op.start(AppHarness.get(BackgroundExecutor.class));
            op._go.release();
            awaitHeard("progress 1");
            // Accepted because the operation was made interruptible; the worker is still blocked
            // waiting for its next permit.
            assertTrue(op.cancel());
            // waiters are let go at once, before the work has stopped
            op.waitForCompletion(1, TimeUnit.SECONDS);
            // The permits let the worker reach checkForInterruption, which ends the work as
            // cancelled; "progress 2" never appears.
            op._go.release(2);
            awaitHeard("removed");
            assertEquals(Arrays.asList("ACTIVE", "progress 1", "CANCELLED", "done", "removed"), _heard);
            // Cancelling a running operation runs cleanUp once.
            assertEquals(1, op._cleanUps.get());
            assertFalse(managed(op));
            assertFalse(_owner.getCurrentOperations().containsKey(op.getId()));
        }

        @Test
        public void pausedWorkHoldsUntilResumedOrCancelled() throws Exception {
            Steps op = create(3, true, true);
            op.start(AppHarness.get(BackgroundExecutor.class));
            op._go.release();
            awaitHeard("progress 1");
            // Pausing while the worker waits for a permit only takes effect at its next check.
            assertTrue(op.pause());
            // With this permit the worker takes its step, then stops at the check before reporting
            // progress.
            op._go.release();
            awaitHeldAtCheck(op);
            // Progress stays at 1 because updateProgress(2) has not run.
            assertEquals(Integer.valueOf(1), op.getProgress());
            assertTrue(op.resume());
            // Resuming releases the held check, and the step reports progress 2.
            awaitHeard("progress 2");

            assertTrue(op.pause());
            op._go.release();
            awaitHeldAtCheck(op);
            // Cancelling a paused operation ends it without resuming it; the expected list has no
            // ACTIVE between PAUSED and CANCELLED.
            assertTrue(op.cancel());
            awaitHeard("removed");
            assertEquals(Arrays.asList("ACTIVE", "progress 1", "PAUSED", "ACTIVE", "progress 2", "PAUSED",
                    "CANCELLED", "done", "removed"), _heard);
            assertEquals(1, op._cleanUps.get());
            // Progress keeps the last value reported before the cancel.
            assertEquals(Integer.valueOf(2), op.getProgress());
        }

        /** An operation with no owner, as the constructor allows; the waiter is already waiting when the work goes on. */
        @Test
        public void waiterIsLetGoWhenRunningWorkEnds() throws Exception {
            // With no owner, only the operation manager tracks the operation.
            _owner = null;
            final Steps op = create(1, true, true);
            op.start(AppHarness.get(BackgroundExecutor.class));
            // ACTIVE is heard before the worker blocks on its first permit.
            awaitHeard("ACTIVE");
            final Thread waiter = Thread.currentThread();
            // The helper spins until this thread sits in TIMED_WAITING inside the timed
            // waitForCompletion, and only then lets the work run. That way the wait is already
            // under way when the work ends.
            new Thread(() -> {
                while (waiter.getState() != Thread.State.TIMED_WAITING) {
                    Thread.yield();
                }
                op._go.release();
            }).start();
            op.waitForCompletion(10, TimeUnit.SECONDS);
            awaitHeard("removed");
            assertEquals(Arrays.asList("ACTIVE", "progress 1", "COMPLETED", "done", "removed"), _heard);
            // Even with no owner, the ended operation leaves the manager.
            assertFalse(managed(op));
        }

        @Test
        public void onlyFlaggedOperationsPauseOrCancelAndAnUnstartedOneEndsAtOnce() throws Exception {
            Steps fixed = create(1, false, true);
            // Neither flag is set, so pause and cancel both refuse and nothing is signaled.
            assertFalse(fixed.pause());
            assertFalse(fixed.cancel());
            assertEquals(OperationState.INITIALIZED, fixed.getState());
            assertTrue(_heard.isEmpty());

            Steps waiting = create(1, true, true);
            // Cancelling an operation that never started goes straight to CANCELLED, done and
            // removed, with no ACTIVE. It still runs cleanUp once.
            assertTrue(waiting.cancel());
            assertEquals(Arrays.asList("CANCELLED", "done", "removed"), _heard);
            assertEquals(1, waiting._cleanUps.get());
            assertFalse(managed(waiting));
            // The refused operation was never started or ended, so it stays registered.
            assertTrue(managed(fixed));
        }

        @Test
        public void settingsAreReadFromTheRawSettingsFile() throws Exception {
            ConfigService config = AppHarness.get(ConfigService.class);
            // The fulfillment address uses the port StubServer reports for its settings.
            assertEquals("http://localhost:" + StubServer.settingsPort() + "/fulfillment",
                    config.getString(ConfigService.FULFILLMENT_EDGE));
            assertEquals("cosmicorigins", config.getString(ConfigService.ACCOUNT_ID));
            assertEquals("cosmicorigins-reports", config.getString(ConfigService.ANALYTICS_ACCOUNT_ID));
            assertEquals(Marketplace.AMAZON, config.getMarketplace());
            assertEquals("com.valnezo.cosmicorigins.subscription.monthly", config.getString(ConfigService.AMAZON_DEFAULTSUB));
            // The supported renditions come back joined into the one string the server expects.
            assertEquals("1024x768", config.getSupportedRenditionsAsServerString());
            // Integer settings are read back as numbers, not strings.
            assertEquals(Integer.valueOf(60), config.getInteger(ConfigService.ENTITLEMENT_BANNER_HEIGHT));
        }

        /** The page's bridge parses the data part as JSON, whatever quote or percent sign the values hold. */
        @Test
        public void bridgeScriptCarriesTheJsonIntactInItsStringLiteral() throws Exception {
            // The title holds an apostrophe, a percent sign and double quotes, each of which would
            // break a single-quoted script string if left raw.
            String script = JavascriptApiUtils.createBridgeScript("library", JavascriptApiUtils.UPDATE_KEY,
                    new JSONObject().put("title", "It's 50% \"new\""), JavascriptApiUtils.BRIDGE_UPDATE_METHOD);
            // Inside the single-quoted literal, the apostrophe becomes \', the percent sign
            // becomes \x25, and JSON's backslash is doubled, so \" reads as \\". The data is an
            // array of path and update, passed after 0 and before false.
            assertTrue(script, script.contains("', 0, '[{\"path\":\"library\",\"update\":"
                    + "{\"title\":\"It\\'s 50\\x25 \\\\\"new\\\\\"\"}}]', false);"));
        }

        @Test
        public void signalingCollectionsSignalOnlyRealChanges() {
            SignalingHashMap<String, Integer> map = new SignalingHashMap<String, Integer>();
            final List<Integer> mapSizes = new ArrayList<Integer>();
            map.getChangedSignal().add(m -> mapSizes.add(m.size()));
            // put of a new key signals once, with size 1.
            map.put("a", 1);
            // putAll of one new entry signals, with size 2.
            map.putAll(Collections.singletonMap("b", 2));
            // Neither an empty putAll nor removing an absent key signals anything.
            map.putAll(Collections.<String, Integer>emptyMap());
            map.remove("missing");
            // LibraryModel drops the folios and subscriptions gone from the server this way
            map.removeAll(Arrays.asList("a", "c"));
            // LibraryUpdate works on a copy that signals nothing
            @SuppressWarnings("unchecked")
            Map<String, Integer> copy = map.clone();
            copy.remove("b");
            assertTrue(map.containsKey("b"));
            // The first clear signals with size 0; the second changes nothing and stays silent.
            map.clear();
            map.clear();
            assertEquals(Arrays.asList(1, 2, 1, 0), mapSizes);

            SignalingArrayList<String> list = new SignalingArrayList<String>();
            final List<Integer> listSizes = new ArrayList<Integer>();
            list.getChangedSignal().add(l -> listSizes.add(l.size()));
            // The list follows the same rule: add gives 1, addAll gives 3, an empty addAll is
            // silent, removeAll of a and z gives 2, and only the first clear signals 0.
            list.add("a");
            list.addAll(Arrays.asList("b", "c"));
            list.addAll(Collections.<String>emptyList());
            list.removeAll(Arrays.asList("a", "z"));
            list.clear();
            list.clear();
            assertEquals(Arrays.asList(1, 3, 2, 0), listSizes);
        }

        /** Builds the operation as LibraryOperationFactory does, and records what its signals tell. */
        private Steps create(int steps, boolean interruptible, boolean failureTerminal) throws Exception {
            Steps op = new Steps(_owner, steps, interruptible, failureTerminal);
            // what the graph's Operation$$InjectAdapter does; a test class can't be in the module's injects
            for (String field : new String[] { "_operationManager", "_signalFactory", "_executor" }) {
                Field f = Operation.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(op, AppHarness.get(f.getType()));
            }
            // Runs after the fields are set; once create returns, the tests expect the operation
            // to be registered.
            op.postConstruct();
            // Recorders are added before start so no event is missed; state changes are recorded
            // by name, for example "ACTIVE".
            op.getStateChangeSignal().add(o -> _heard.add(o.getState().name()));
            op.getProgressSignal().add(o -> _heard.add("progress " + o.getProgress()));
            op.getWorkDoneSignal().add(o -> _heard.add("done"));
            op.getRemovedSignal().add(o -> _heard.add("removed"));
            return op;
        }

        private void awaitHeard(String event) throws Exception {
            // Polls for up to 10 seconds; on failure, the message lists everything that was heard.
            assertTrue("no " + event + " in " + _heard, AppHarness.waitFor(() -> _heard.contains(event), 10));
        }

        /** The worker took its step but waits: it is paused at the interruption check. */
        private static void awaitHeldAtCheck(Steps op) throws Exception {
            // A permit still available means the worker has not moved yet; once it is taken, a
            // WAITING worker is held. Had the pause not held, the next progress would show up in
            // the later assertions.
            assertTrue(AppHarness.waitFor(() -> op._go.availablePermits() == 0
                    && op._worker.getState() == Thread.State.WAITING, 10));
        }

        private static boolean managed(Operation<?> op) throws Exception {
            Field operations = OperationManager.class.getDeclaredField("_operations");
            operations.setAccessible(true);
            // Reads OperationManager's private _operations map and checks for this exact instance
            // under the operation's id.
            return ((Map<?, ?>) operations.get(AppHarness.get(OperationManager.class))).get(op.getId()) == op;
        }
    }

    /**
     * Does as many steps as the test lets through, each checking for a pause or cancel before it
     * reports its number as progress; then throws the failure, if one is set, once.
     */
    static class Steps extends Operation<Integer> {
        /**
         * Starts with no permits, so the worker blocks until the test releases one permit per
         * step.
         */
        final Semaphore _go = new Semaphore(0);
        final AtomicInteger _cleanUps = new AtomicInteger();
        final int _steps;
        /**
         * volatile because the test thread sets it and the worker thread reads and clears it.
         */
        volatile Throwable _failure;
        /**
         * Kept so awaitHeldAtCheck can read the worker thread's state.
         */
        volatile Thread _worker;

        Steps(OperationOwner owner, int steps, boolean interruptible, boolean failureTerminal) {
            super(owner, false);
            _steps = steps;
            // One flag sets both pausable and cancelable.
            _isPausable = interruptible;
            _isCancelable = interruptible;
            _isFailureTerminal = failureTerminal;
        }

        @Override
        protected void doWork() throws Throwable {
            _worker = Thread.currentThread();
            for (int i = 1; i <= _steps; i++) {
                _go.acquire();
                // The pause holds and the cancel ends the work here, before the step's progress is
                // reported.
                checkForInterruption();
                // Reports the step number, so progress reads 1, 2, 3 in turn.
                updateProgress(i);
            }
            Throwable failure = _failure;
            // Cleared before the throw, so a resumed run, which starts again from step 1, finishes
            // without failing.
            _failure = null;
            if (failure != null) {
                throw failure;
            }
        }

        @Override
        protected void cleanUp() {
            _cleanUps.incrementAndGet();
        }
    }
}
