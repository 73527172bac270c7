/*
 * Drives the app through Robolectric (launching and leaving the library, reading a folio, tapping
 * an overlay, downloading and buying folios) and checks the calls that reach the measurement
 * library's shared instance. That instance keeps every call for the whole JVM, so setUp records
 * how many already exist and every helper looks only at the calls after that index. Helpers filter
 * those calls by event name (eVar1) and article title (eVar7). The await helpers poll through
 * AppHarness.waitFor while running the main looper, because tracking happens on the tracker's own
 * thread. tearDown clears the static state that outlives a test.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.measurement.ADMS_Measurement.TrackCall;
import com.valnezo.cosmicoriginsandroid.analytics.TrackerService;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Analytics: what the app does reaches the measurement service (the ADMS_Measurement stand-in records each
 * call with the variables set for it). eVar1 names the event, eVar3 the publication, eVar4/eVar14 the folio,
 * eVar5 the article's index, eVar7/eVar17 its title, eVar8/eVar9 an overlay, eVar21 a download's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class AnalyticsTest {

    /**
     * Resolved against the working directory and made absolute, so the file Uri handed to the
     * reader carries a full path.
     */
    private static final File ISSUE_01 = new File("stubs/content/issue-01").getAbsoluteFile();

    /** The stand-in lives for the whole JVM: each test reads only the calls made after this index. */
    private int _firstCall;

    @Before
    public void setUp() {
        // Taken before the test acts, so calls made by earlier tests in this JVM are never
        // counted; calls() starts from here.
        _firstCall = measurement().getTrackCalls().size();
    }

    @After
    public void tearDown() throws Exception {
        // Clears DAO caches and the database helper so the next test starts from fresh static
        // state.
        AppHarness.reset();
    }

    // ------------------------------------------------------------------------------------------------

    /**
     * Starting the app tracks App Startup and, on the first run only, App Installation, configured with the
     * settings' report suite; leaving it tracks App Close, and the next start tracks App Startup alone.
     */
    @Test
    public void startTracksStartAndFirstInstallAndLeavingTracksClose() throws Exception {
        // setup() runs create, start and resume on the activity, and that start is what tracks App
        // Startup.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        TrackCall start = await("App Startup", 1);
        assertEquals("trackLink", start.kind);
        assertEquals("o", start.linkType);
        assertEquals("App Startup", start.linkName);
        assertEquals("event1", start.vars.get("events"));
        assertEquals("com.valnezo.cosmicoriginsandroid", start.vars.get("eVar3"));
        assertEquals("com.valnezo.cosmicoriginsandroid", start.vars.get("prop3"));
        assertEquals("cosmicorigins", start.vars.get("eVar18"));
        assertEquals(MainApplication.VIEWER_VERSION.toString(), start.vars.get("eVar30"));
        assertEquals(AppHarness.get(DeviceUtils.class).getDeviceId(), start.vars.get("visitorID"));
        assertEquals("adp.sj.sec,cosmicorigins-reports", measurement().getConfiguration().get("reportSuiteIDs"));
        assertEquals("dps.sc.omtrdc.net", measurement().getConfiguration().get("trackingServer"));

        // Awaited on its own; the assertion after it checks, by position in this test's call list,
        // that it came after App Startup.
        TrackCall install = await("App Installation", 1);
        assertEquals("event3", install.vars.get("events"));
        assertTrue(calls().indexOf(install) > calls().indexOf(start));

        // Pausing, stopping and destroying the only activity leaves the app, which tracks App
        // Close.
        library.pause().stop().destroy();
        assertEquals("event5", await("App Close", 1).vars.get("events"));

        library = Robolectric.buildActivity(LibraryActivity.class).setup();
        await("App Startup", 2);
        library.pause().stop().destroy();
        await("App Close", 2);
        // Two launches in this test but one installation call, so only the first launch counts as
        // an installation.
        assertEquals(1, named("App Installation").size());
    }

    /** An activity recreated for a configuration change (a rotation) neither closes nor restarts the app. */
    @Test
    public void configurationChangeNeitherClosesNorRestarts() throws Exception {
        // With the server the updates succeed, so no failure alert lands at any point of the recreation
        // (the new activity's start begins another update).
        AppHarness.server();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        await("App Startup", 1);
        // The start's library update ends first.
        LibraryModel model = AppHarness.get(LibraryModel.class);
        assertTrue(AppHarness.waitFor(() -> model.getCurrentStateChangingOperation() == null, 20));
        // recreate() destroys and rebuilds the activity as a rotation would; the app must treat
        // this as neither leaving nor starting.
        library.recreate();
        // Runs what the recreation posted to the main looper before the activity is finally
        // closed.
        ShadowLooper.idleMainLooper();
        library.pause().stop().destroy();
        await("App Close", 1);
        // Exactly one of each: the recreation added no App Startup or App Close of its own.
        assertEquals(1, named("App Startup").size());
        assertEquals(1, named("App Close").size());
    }

    /**
     * Opening a folio tracks a Content View of its first article with the folio's and article's names;
     * turning its page tracks the new screen, moving to the next article tracks that one; each view once.
     */
    @Test
    public void readerTracksEachArticleViewWithFolioAndArticleNames() throws Exception {
        // open() has already waited for the folio's articles to load, so the first view belongs to
        // the loaded folio.
        ActivityController<FolioActivity> reader = open();
        TrackCall welcome = awaitView("Welcome", 1);
        assertEquals("track", welcome.kind);
        assertEquals("event2,event35", welcome.vars.get("events"));
        assertEquals("issue-01", welcome.vars.get("eVar4"));
        assertEquals("Issue 1", welcome.vars.get("eVar14"));
        assertEquals("Welcome", welcome.vars.get("eVar17"));
        // eVar5 is the article's index and eVar6 the page within it, both counted from 0.
        assertEquals("0", welcome.vars.get("eVar5"));
        assertEquals("0", welcome.vars.get("eVar6"));

        // Ten moves from x=600 to x=200 at y=500, then 500 ms of main looper time for the snap;
        // see AppHarness.swipe.
        AppHarness.swipe(reader.get(), 600, 500, 200, 500); // a leftward swipe turns welcome's page
        // The second view of the same article: still index 0, now page 1.
        TrackCall secondPage = awaitView("Welcome", 2);
        assertEquals("0", secondPage.vars.get("eVar5"));
        assertEquals("1", secondPage.vars.get("eVar6"));

        // Jumps straight to the next article through the navigation controller's navto handling.
        AppHarness.get(NavigationController.class).handleNavToUri(Uri.parse("navto://first-light"));
        TrackCall firstLight = awaitView("First light", 1);
        assertEquals("issue-01", firstLight.vars.get("eVar4"));
        assertEquals("Issue 1", firstLight.vars.get("eVar14"));
        assertEquals("1", firstLight.vars.get("eVar5"));
        assertEquals("0", firstLight.vars.get("eVar6"));
        // Runs the main looper and then drains the tracker's queue, so a late duplicate view would
        // already be recorded when the counts below are taken.
        run(300);
        drainTracker();
        // Two Welcome views (the page turn included) and one First light view: moving on does not
        // resend the article left behind.
        assertEquals(2, views("Welcome").size());
        assertEquals(1, views("First light").size());
    }

    /**
     * A tap on a hyperlink overlay tracks Overlay Started with the overlay's id and type; the link leads to
     * another article, whose view stops the overlay (Overlay Stopped, after that view).
     */
    @Test
    public void hyperlinkTapTracksOverlayStartAndItsStop() throws Exception {
        FolioActivity activity = open().get();
        // Moves to first-light and lets its layout settle for 300 ms, so the tap below lands on
        // that article's link.
        AppHarness.get(NavigationController.class).handleNavToUri(Uri.parse("navto://first-light"));
        awaitView("First light", 1);
        run(300);

        // The density set in @Config is mdpi, so these pixel coordinates equal dp.
        tap(activity, 500, 440); // the "to-welcome" link of first-light
        TrackCall started = await("Overlay Started", 1);
        assertEquals("track", started.kind);
        assertEquals("event15", started.vars.get("events"));
        assertEquals("to-welcome", started.vars.get("eVar8"));
        assertEquals("HYPERLINK", started.vars.get("eVar9"));
        assertEquals("First light", started.vars.get("eVar7"));

        TrackCall stopped = await("Overlay Stopped", 1);
        assertEquals("event16", stopped.vars.get("events"));
        assertEquals("to-welcome", stopped.vars.get("eVar8"));
        // The Welcome view caused by following the link is the second, since open() tracked the
        // first; Overlay Stopped must come after it.
        assertTrue(calls().indexOf(stopped) > calls().indexOf(awaitView("Welcome", 2)));
    }

    /**
     * Leaving the app from the reader tracks App Close; coming back tracks App Startup and the article on
     * screen again.
     */
    @Test
    public void leavingTheReaderClosesAndReturningResendsTheView() throws Exception {
        ActivityController<FolioActivity> reader = open();
        awaitView("Welcome", 1);
        // Pause and stop without destroy: the activity stays, as when the reader switches to
        // another app.
        reader.pause().stop();
        await("App Close", 1);

        // restart() then resume() brings the same activity back, which must count as a new start.
        reader.restart().resume();
        TrackCall start = await("App Startup", 2);
        TrackCall again = awaitView("Welcome", 2);
        // The article on screen is tracked again only after the new start.
        assertTrue(calls().indexOf(again) > calls().indexOf(start));
        // Still one installation: returning to the app is not a first run.
        assertEquals(1, named("App Installation").size());
    }

    /** Downloading a folio from the library tracks its start and completion with their pathing states. */
    @Test
    public void downloadTracksStartAndCompletion() throws Exception {
        // Room for the download on the storage it goes to
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // Each registerStats call gives a directory a block count, free blocks and available
        // blocks, leaving the download room on external and cache storage.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);
        // library() starts the server and waits for the folio list, so issue-01 is present here.
        Folio folio = library().getFolios().get("issue-01");
        folio.download();
        // Waits up to 30 s until the folio is installed and its download operation has released
        // it.
        assertTrue(AppHarness.waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));

        TrackCall started = await("Issue Download Started", 1);
        assertEquals("trackLink", started.kind);
        assertEquals("event8", started.vars.get("events"));
        assertEquals("issue-01", started.vars.get("eVar4"));
        // The expected eVar14 is read from the folio itself rather than written out.
        assertEquals(folio.getFolioNumber(), started.vars.get("eVar14"));
        assertEquals("user started", started.vars.get("eVar21"));
        TrackCall completed = await("Issue Download Completed", 1);
        assertEquals("event9", completed.vars.get("events"));
        assertEquals("issue-01", completed.vars.get("eVar4"));
        assertEquals("completed", completed.vars.get("eVar21"));
    }

    /** Buying a paid folio tracks the attempt with its product; the store refuses, so no completion. */
    @Test
    public void purchaseAttemptIsTrackedAndARefusalCompletesNothing() throws Exception {
        LibraryModel model = library();
        Folio folio = model.getFolios().get("issue-02");
        // library() has just made a LibraryActivity the current activity, so the cast holds.
        folio.purchase((LibraryActivity) MainApplication.getCurrentActivity());

        TrackCall started = await("Issue Purchase Started", 1);
        assertEquals("event6", started.vars.get("events"));
        assertEquals("single;com.valnezo.cosmicorigins.issue02.amazonStore", started.vars.get("products"));
        assertEquals("issue-02", started.vars.get("eVar4"));
        // The refusal arrives asynchronously, so the test waits for the purchase operation to end
        // before looking for a completion.
        assertTrue(AppHarness.waitFor(() -> folio.getCurrentStateChangingOperation() == null, 20));
        run(300);
        // Drains the tracker's queue so that a completion still pending there would be seen; only
        // then is an empty result meaningful.
        drainTracker();
        assertTrue(named("Issue Purchase Completed").isEmpty());
    }

    // ------------------------------------------------------------------------------------------------

    private static ADMS_Measurement measurement() {
        // Looked up from the application on every call; its list of recorded calls spans every
        // test in the JVM.
        return ADMS_Measurement.sharedInstance(RuntimeEnvironment.getApplication());
    }

    /** This test's calls, in order. */
    private List<TrackCall> calls() {
        List<TrackCall> all = measurement().getTrackCalls();
        // A view of the shared list from _firstCall on; the Math.min clamp yields an empty list,
        // not an exception, if the shared list is shorter than the index.
        return all.subList(Math.min(_firstCall, all.size()), all.size());
    }

    /** This test's calls of the event (eVar1). */
    private List<TrackCall> named(String event) {
        List<TrackCall> found = new ArrayList<TrackCall>();
        for (TrackCall call : calls()) {
            // Compared with equals on the given name, so calls without an eVar1 never match.
            if (event.equals(call.vars.get("eVar1"))) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Content View calls of one article, matched by its title in eVar7.
     */
    private List<TrackCall> views(String article) {
        List<TrackCall> found = new ArrayList<TrackCall>();
        for (TrackCall call : named("Content View")) {
            if (article.equals(call.vars.get("eVar7"))) {
                found.add(call);
            }
        }
        return found;
    }

    /** This test's events (eVar1), with the article (eVar7) where there is one, for failure messages. */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (TrackCall call : calls()) {
            String article = call.vars.get("eVar7");
            // A Content View of Welcome, for example, appears as Content View/Welcome; a call with
            // no article or an empty article shows the event alone.
            names.add(call.vars.get("eVar1") + (article != null && !article.isEmpty() ? "/" + article : ""));
        }
        return names;
    }

    /** Waits for the nth call of the event (they come from the tracker's own thread) and returns it. */
    private TrackCall await(String event, int nth) throws Exception {
        // nth counts from 1; the test fails, listing every tracked event, if fewer than nth calls
        // arrive within 20 s.
        assertTrue(event + " #" + nth + " not tracked: " + names(), AppHarness.waitFor(() -> named(event).size() >= nth, 20));
        // Filters the list again, since the wait above only checked its size.
        return named(event).get(nth - 1);
    }

    private TrackCall awaitView(String article, int nth) throws Exception {
        // Works like await, but counts Content View calls of the given article title.
        assertTrue(article + " view #" + nth + " not tracked: " + names(), AppHarness.waitFor(() -> views(article).size() >= nth, 20));
        return views(article).get(nth - 1);
    }

    /** Starts the library with the stand-in server and waits for its folios. */
    private static LibraryModel library() throws Exception {
        // The server runs before the library starts, since that start begins a library update.
        AppHarness.server();
        Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryModel model = AppHarness.get(LibraryModel.class);
        // Waits up to 20 s for issue-02 to be listed and for the start's library update to end.
        assertTrue(AppHarness.waitFor(() -> model.getFolios().get("issue-02") != null && model.getCurrentStateChangingOperation() == null, 20));
        return model;
    }

    /** Opens the sample folio's folder in the reader and waits until its articles are read. */
    private static ActivityController<FolioActivity> open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        // The folio is passed as a file Uri of its folder.
        intent.putExtra(FolioActivity.ARG_FOLIO_DIR, Uri.fromFile(ISSUE_01));
        ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        assertTrue(AppHarness.awaitFolioLoaded());
        // Lets work posted after the load run for 300 ms of main looper time before the caller
        // checks what was tracked.
        run(300);
        return reader;
    }

    /** Lets the tracker's own thread handle every event sent to it so far, before a check that one was not. */
    private static void drainTracker() throws Exception {
        // Reaches the tracker's private handler by reflection; renaming that field makes this
        // helper throw NoSuchFieldException.
        Field handler = TrackerService.class.getDeclaredField("_handler");
        handler.setAccessible(true);
        // Idles the looper of the tracker's own thread, which runs every message queued to it so
        // far.
        Shadows.shadowOf(((Handler) handler.get(AppHarness.get(TrackerService.class))).getLooper()).idle();
    }

    private static void run(long millis) {
        // Advances the main looper in 20 ms steps: run(300) makes 15 steps, and a value not
        // divisible by 20 rounds up, so run(310) makes 16 steps, or 320 ms.
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** A tap, confirmed as single once the double tap time is over. */
    private static void tap(Activity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // The up event reuses the down time, so both belong to one gesture; 50 ms of main looper
        // time separate them, and 400 ms follow the release.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        run(400);
    }
}
