/*
 * Runs end-to-end Robolectric tests that start the library screen, download folios from the server
 * AppHarness provides, and then check the installed files against the sample content, along with
 * the DAO tables, notifications and started activities. Each test starts LibraryActivity and waits
 * for the start-up library update to list a folio. It then starts that folio's download from its
 * cover button or from Folio.download(). watch and downloadWhen attach a one-shot action to the
 * download's progress signal, so a test can pause, cancel, corrupt or chain downloads at an exact
 * point. Downloads run on worker threads, so every check polls through waitFor, and
 * AppHarness.reset gives each test and each simulated restart a fresh graph.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.configuration.ConfigService;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.folioview.FolioActivity;
import com.valnezo.cosmicoriginsandroid.library.CoverView;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownloadProgress;
import com.valnezo.cosmicoriginsandroid.library.operation.PartDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.SectionDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.PartDownloadException;
import com.valnezo.cosmicoriginsandroid.model.ContentImpl;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.stubs.server.StubServer;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.valnezo.cosmicoriginsandroid.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloading a folio from the stand-in server, seeing it finish and open, and archiving it: the
 * cover starts FolioDownload, which checks quota and entitlement, reads the metadata and runs the
 * section and part downloads; StackDownloadManager watches it and FolioArchive takes it back off.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Folio ids the library lists after its start-up update. PAID cannot be downloaded until
     * entitle() marks it, and the FREE and PAID tests expect each folio to have two parts.
     */
    private static final String FREE = "issue-01";
    private static final String PAID = "issue-02";
    private static final String OTHER_FREE = "issue-03";

    private Application _app;
    /**
     * Kept so restart() can take the current screen through pause, stop and destroy before
     * building a new one.
     */
    private ActivityController<LibraryActivity> _library;

    @Before
    public void setUp() throws Exception {
        AppHarness.server();
        // A device with its shared storage mounted and room on it.
        _app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the external files folder and the cache folder are registered, because a download
        // writes to each: installed parts live under the first, and tempFiles() looks for partial
        // files in the second.
        ShadowStatFs.registerStats(_app.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(_app.getCacheDir(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        // Resets the same shared state that restart() resets, so no graph, database or download
        // carries over into the next test.
        AppHarness.reset();
    }

    @Test
    public void freeFolioDownloadsFromItsCoverAndOpens() throws Exception {
        // The setting as ConfigService holds it after reading application_settings.xml.
        settings().put(ConfigService.AUTO_OPEN_FOLIO_AFTER_DOWNLOAD, "true");
        // The setting is written before the screen starts, so it is already in the map when the
        // finished download decides whether to open the folio.
        LibraryActivity activity = start();
        Folio folio = listed(FREE);
        CoverView cover = cover(activity, folio);
        Button button = cover.findViewById(R.id.cover_button);
        // Before a download the cover offers cover_download; after installation it should switch
        // to cover_view.
        assertEquals(_app.getString(R.string.cover_download), button.getText().toString());
        button.performClick();

        // The condition waits for both installation and the download to release the folio, so the
        // DAO tables checked below have had their rows removed.
        assertTrue(waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));
        assertInstalled(folio);
        // What was checked against is the MD5 of the zip the server sends.
        for (FolioPart<?> part : folio.getPartsMap().values()) {
            assertEquals(md5(served(part)), part.getMd5());
        }
        // Download rows are kept only while a download can still be resumed, so a leftover row
        // here would let a later start pick the download up again.
        assertTrue(FolioDownload.getDao().queryForAll().isEmpty());
        assertTrue(SectionDownload.getDao().queryForAll().isEmpty());
        assertTrue(PartDownload.getDao().queryForAll().isEmpty());

        // The notification, once its preview is in.
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(manager).getNotification(R.id.notification_download_complete) != null, 10));
        Notification notification = shadowOf(manager).getNotification(R.id.notification_download_complete);
        assertEquals(folio.getMagazineTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(_app.getString(R.string.finished_downloading_notification),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // Since Android 8 a notification posted to a channel that does not exist is not shown, so
        // the channel itself is checked as well.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // The folio is opened once.
        Intent opened = shadowOf(_app).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(folio.getId(), opened.getStringExtra("folioId"));
        // getNextStartedActivity removes each intent it returns, so null on the second call proves
        // the folio was started once only.
        assertNull(shadowOf(_app).getNextStartedActivity());
        // Runs the UI work posted after installation, which is what moves the cover button to its
        // viewing label.
        ShadowLooper.idleMainLooper();
        assertEquals(_app.getString(R.string.cover_view), button.getText().toString());
    }

    @Test
    public void pausedDownloadWaitsAndResumes() throws Exception {
        start();
        Folio folio = listed(FREE);
        // firstBytes pauses the download in the middle of a part, so the resume below has to
        // continue a partial transfer.
        Hook hook = downloadWhen(folio, DownloadTest::firstBytes, FolioDownload::pause);
        // hook.done alone only says pause() returned; settled also waits until the section and
        // part operations under the download are paused.
        assertTrue(waitFor(() -> hook.done.get() && settled(folio), 20));
        FolioDownload download = hook.download;
        assertEquals(OperationState.PAUSED, download.getState());
        // The folio's single section is stored under the empty key.
        assertEquals(OperationState.PAUSED, folio.getSections().get("").getCurrentStateChangingOperation().getState());
        assertFalse(folio.isInstalled());
        // A paused download keeps its row, which is what lets it be found again after a restart.
        assertNotNull(FolioDownload.getDao().queryForId(download.getId()));

        assertTrue(download.resume());
        assertTrue(waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));
        assertEquals(OperationState.COMPLETED, download.getState());
        assertInstalled(folio);
        // AutoOpenFolioAfterDownload is false in the settings: nothing is opened.
        assertNull(shadowOf(_app).getNextStartedActivity());
    }

    @Test
    public void downloadInProgressAndInstalledFolioSurviveRestart() throws Exception {
        start();
        Hook hook = downloadWhen(listed(FREE), DownloadTest::firstBytes, FolioDownload::pause);
        assertTrue(waitFor(() -> hook.done.get() && settled(hook.folio), 20));

        restart();
        Folio folio = AppHarness.get(LibraryModel.class).getFolios().get(FREE);
        // After the restart the folio's operation is a new object loaded from the database; only
        // its id matches the download started before the restart.
        FolioDownload download = (FolioDownload) folio.getCurrentStateChangingOperation();
        assertEquals(hook.download.getId(), download.getId());
        assertEquals(OperationState.PAUSED, download.getState());
        assertFalse(folio.isInstalled());
        assertTrue(download.resume());
        assertTrue(waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));
        assertInstalled(folio);

        // A second restart checks that installed state, unlike a download, is read back without
        // any operation attached.
        restart();
        Folio installed = AppHarness.get(LibraryModel.class).getFolios().get(FREE);
        assertTrue(installed.isViewable());
        assertTrue(installed.canArchive());
        assertInstalled(installed);
    }

    @Test
    public void cancelledDownloadLeavesNothingBehind() throws Exception {
        start();
        Folio folio = listed(FREE);
        // The parts are copied before cancelling, because a cancel empties the folio's parts map,
        // as asserted below.
        List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
        Hook hook = downloadWhen(folio, DownloadTest::firstBytes, download -> {
            parts.addAll(folio.getPartsMap().values());
            download.cancel();
        });
        // Part cleanup can finish after the folio's operation clears, so every copied part must
        // also be free of operations before the files are checked.
        assertTrue(waitFor(() -> hook.done.get() && folio.getCurrentStateChangingOperation() == null
                && parts.stream().allMatch(part -> part.getCurrentStateChangingOperation() == null), 20));
        assertEquals(OperationState.CANCELLED, hook.download.getState());
        assertFalse(folio.isInstalled());
        assertTrue(folio.canDownload());
        assertEquals(2, parts.size());
        assertTrue(folio.getPartsMap().isEmpty());
        for (FolioPart<?> part : parts) {
            assertFalse(part.getRoot().exists());
            assertEquals(0, tempFiles(part).length);
        }
        assertTrue(FolioDownload.getDao().queryForAll().isEmpty());
        assertTrue(SectionDownload.getDao().queryForAll().isEmpty());
        assertTrue(PartDownload.getDao().queryForAll().isEmpty());
    }

    @Test
    public void paidFolioTheServerDoesNotGrantStopsAtTheEntitlementCheck() throws Exception {
        LibraryActivity activity = start();
        Folio folio = listed(PAID);
        // An unentitled paid folio cannot be downloaded at all; entitle() changes only the
        // device-side entitlement, so the server can still refuse it.
        assertFalse(folio.canDownload());
        entitle(folio);
        assertTrue(folio.canDownload());

        // The condition never holds, so the null action is never called; the hook only captures
        // the download the cover starts.
        Hook hook = watch(folio, progress -> false, null);
        cover(activity, folio).findViewById(R.id.cover_button).performClick();
        assertTrue(waitFor(() -> hook.download != null, 10));
        // The download fails at the entitlement check with error code 704, before any section or
        // part is fetched.
        assertEquals(704, ((ViewerException) failure(hook.download)).getErrorCode());
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        assertTrue(folio.getPartsMap().isEmpty());
        // Nothing at all is written to the external files folder.
        assertEquals(0, _app.getExternalFilesDir(null).list().length);
    }

    @Test
    public void partWhoseMd5DoesNotMatchFailsAndTheDownloadCanBeResumed() throws Exception {
        start();
        Folio folio = listed(FREE);
        KeyHolder libraryKey = new KeyHolder();
        // updateWith takes the key of an operation registered with the library; registering a
        // KeyHolder gives the test one.
        AppHarness.get(LibraryModel.class).registerOperation(libraryKey);
        // Once the metadata is in, the welcome article expects other bytes than the server sends.
        Hook hook = downloadWhen(folio, progress -> progress.getState() == FolioDownloadProgress.State.DOWNLOADING,
                download -> {
                    ArticleDescriptor wrong = new ArticleDescriptor();
                    wrong.id = "welcome";
                    wrong.md5 = "0123456789abcdef0123456789abcdef";
                    // The part's expected checksum is replaced after the metadata is read and
                    // before its bytes are verified, so the check after the transfer fails.
                    folio.getPartsMap().get("welcome").updateWith(libraryKey.key, wrong);
                });
        Throwable cause = failure(hook.download);
        // The PartDownloadException arrives wrapped by the downloads above it, so the cause chain
        // is walked until it is found.
        while (cause != null && !(cause instanceof PartDownloadException)) {
            cause = cause.getCause();
        }
        // The part download fails with error code 60; the file checks below show that the part's
        // files are removed rather than left half-installed.
        assertEquals(60, ((PartDownloadException) cause).getErrorCode());
        FolioPart<?> welcome = folio.getPartsMap().get("welcome");
        assertFalse(welcome.isInstalled());
        assertTrue(files(welcome.getRoot()).isEmpty());
        assertFalse(folio.isInstalled());

        // A failed download stays with the folio; resuming it reads the metadata again.
        assertSame(hook.download, folio.getCurrentStateChangingOperation());
        // The worker lets the failed download start again just after it reports the failure.
        assertTrue(waitFor(hook.download::resume, 10));
        // The resumed download reads the metadata again, which restores the real checksum, so this
        // time the part installs.
        assertTrue(waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));
        assertInstalled(folio);
    }

    @Test
    public void secondDownloadPausesTheFirstUntilItIsDone() throws Exception {
        start();
        Folio first = listed(FREE);
        Folio second = listed(OTHER_FREE);
        // Change signals are dispatched from the download threads, so the list is synchronized.
        List<String> installed = Collections.synchronizedList(new ArrayList<String>());
        for (Folio folio : Arrays.asList(first, second)) {
            folio.getChangedSignal().add(changes -> {
                if (changes.stream().anyMatch(change -> change.getPropertyName().equals(ContentImpl.IS_INSTALLED))) {
                    installed.add(folio.getId());
                }
            });
        }
        AtomicBoolean pausedForSecond = new AtomicBoolean();
        Hook hook = downloadWhen(first, progress -> progress.getState() == FolioDownloadProgress.State.DOWNLOADING,
                download -> pausedForSecond.set(stoppedBy(second, download)));
        assertTrue(waitFor(() -> first.isInstalled() && second.isInstalled()
                && first.getCurrentStateChangingOperation() == null && second.getCurrentStateChangingOperation() == null, 30));
        assertTrue(pausedForSecond.get());
        // The second folio installs before the first, which proves the first stayed paused until
        // the second ended and only then resumed.
        assertEquals(Arrays.asList(OTHER_FREE, FREE), installed);
        assertEquals(OperationState.COMPLETED, hook.download.getState());
        assertInstalled(first);
        assertInstalled(second);
    }

    @Test
    public void cancelledDownloadBelowTheHeadIsDroppedWhenTheHeadEnds() throws Exception {
        start();
        Folio first = listed(FREE);
        Folio paid = listed(PAID);
        Folio last = listed(OTHER_FREE);
        entitle(paid);
        // Each download is paused by the next one; the paid one, paused in its quota step, is
        // cancelled once the last one runs.
        Hook paidHook = watch(paid, progress -> true, download -> stoppedBy(last, download));
        // The condition holds at the first progress report, so the paid download is cancelled
        // while it is still paused below the running head.
        watch(last, progress -> true, download -> paidHook.download.cancel());
        downloadWhen(first, progress -> progress.getState() == FolioDownloadProgress.State.DOWNLOADING,
                download -> stoppedBy(paid, download));
        // When the last one ends, the cancelled one is passed over and the first one resumes.
        assertTrue(waitFor(() -> first.isInstalled() && last.isInstalled()
                && first.getCurrentStateChangingOperation() == null && last.getCurrentStateChangingOperation() == null, 30));
        // The cancelled download is not resumed; it stays cancelled while the first folio
        // completes.
        assertEquals(OperationState.CANCELLED, paidHook.download.getState());
        assertInstalled(first);
    }

    @Test
    public void archivedFolioLosesItsFilesAndCanBeDownloadedAgain() throws Exception {
        LibraryActivity activity = start();
        Folio folio = listed(FREE);
        CoverView cover = cover(activity, folio);
        cover.findViewById(R.id.cover_button).performClick();
        assertTrue(waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));
        // The part roots are collected before archiving, because archiving removes the parts they
        // would be read from.
        List<File> roots = new ArrayList<File>();
        for (FolioPart<?> part : folio.getPartsMap().values()) {
            roots.add(part.getRoot());
        }

        // A long press on the cover offers the archive.
        ShadowLooper.idleMainLooper();
        // The cover's long-click handler shows the archive dialog and reports the click as
        // handled.
        assertTrue(cover.findViewById(R.id.cover_image).performLongClick());
        // The positive button confirms the archive, and the archive runs as the folio's operation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 20));
        assertFalse(folio.isViewable());
        assertTrue(folio.canDownload());
        for (File root : roots) {
            assertFalse(root.exists());
        }
        // The cover's button follows once the change, dispatched after the operation ended, is posted.
        Button button = cover.findViewById(R.id.cover_button);
        assertTrue(waitFor(() -> _app.getString(R.string.cover_download).equals(button.getText().toString()), 10));

        // After a restart, the archived folio is listed as downloadable from the database state
        // and can be downloaded again from its cover.
        LibraryActivity restarted = restart();
        Folio archived = listed(FREE);
        assertFalse(archived.isInstalled());
        assertTrue(archived.canDownload());
        cover(restarted, archived).findViewById(R.id.cover_button).performClick();
        assertTrue(waitFor(() -> archived.isInstalled() && archived.getCurrentStateChangingOperation() == null, 30));
        assertInstalled(archived);
    }

    // ---- helpers ----

    /** Marks the folio entitled on the device, as a purchase whose receipt could not be registered leaves it. */
    private static void entitle(Folio folio) {
        // Mirrors the key pattern of the md5 test, and also completes the operation afterwards.
        // Otherwise the library would keep a current operation, and listed() and restart() wait
        // for that to clear.
        LibraryModel library = AppHarness.get(LibraryModel.class);
        KeyHolder libraryKey = new KeyHolder();
        library.registerOperation(libraryKey);
        FolioDescriptor entitled = new FolioDescriptor();
        entitled.id = folio.getId();
        entitled.entitlementType = "receipt";
        folio.updateWith(libraryKey.key, entitled);
        library.operationComplete(libraryKey);
    }

    /**
     * Starts the next folio's download from the thread of the running one, which waits here (10 s at
     * most) until the next one has stopped it; returns whether it is paused.
     */
    private static boolean stoppedBy(Folio next, FolioDownload download) {
        // Called from the running download's progress handler, so the caller's worker thread
        // blocks here while the next download takes over.
        next.download();
        // 10_000_000_000 ns is 10 s. nanoTime is used because it cannot jump the way wall-clock
        // time can.
        long end = System.nanoTime() + 10_000_000_000L;
        while (download.isActive() && System.nanoTime() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the result then reflects whatever state the
                // download has reached.
                break;
            }
        }
        // False if the download was still active at the deadline, or if it ended by some way other
        // than being paused.
        return download.isPaused();
    }

    /** The first bytes of a part have come in. */
    private static boolean firstBytes(FolioDownloadProgress progress) {
        // A positive byte count is required so the action fires only after a part's transfer has
        // delivered data, not on a DOWNLOADING report that carries no bytes yet.
        return progress.getState() == FolioDownloadProgress.State.DOWNLOADING && progress.getBytesDownloaded() > 0;
    }

    /** A download started by Folio.download(), and whether the action set for it has run. */
    private static final class Hook {
        Folio folio;
        /**
         * Set on the signal's dispatch thread and read by the test thread while it polls, hence
         * volatile.
         */
        volatile FolioDownload download;
        final AtomicBoolean done = new AtomicBoolean();
    }

    /** Starts the folio's download as its cover does, with watch(); returns once the download exists. */
    private static Hook downloadWhen(Folio folio, Predicate<FolioDownloadProgress> when, Consumer<FolioDownload> action)
            throws Exception {
        // The watch is registered before download() is called, so the first change carrying the
        // new operation is not missed.
        Hook hook = watch(folio, when, action);
        folio.download();
        assertTrue(waitFor(() -> hook.download != null, 10));
        return hook;
    }

    /**
     * Runs the action on the thread of the folio's next download when its progress first meets the
     * condition.
     */
    private static Hook watch(Folio folio, Predicate<FolioDownloadProgress> when, Consumer<FolioDownload> action) {
        Hook hook = new Hook();
        hook.folio = folio;
        AtomicBoolean fired = new AtomicBoolean();
        // Watches the folio's changes until one shows a FolioDownload as the current operation,
        // then moves on to that download's progress signal.
        folio.getChangedSignal().add(new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                Operation<?> operation = folio.getCurrentStateChangingOperation();
                if (hook.download == null && operation instanceof FolioDownload) {
                    // The handler removes itself once a download is captured, so any later
                    // download of the same folio is not hooked.
                    folio.getChangedSignal().remove(this);
                    hook.download = (FolioDownload) operation;
                    hook.download.getProgressSignal().add(download -> {
                        // The compare-and-set makes the action run once only, even if progress is
                        // reported again while the action is still blocking, as it does in
                        // stoppedBy.
                        if (when.test(download.getProgress()) && fired.compareAndSet(false, true)) {
                            action.accept(hook.download);
                            // done is set only after the action returns, so a test waiting on it
                            // sees the pause or cancel already requested.
                            hook.done.set(true);
                        }
                    });
                }
            }
        });
        return hook;
    }

    /** What the download failed with, once it has failed. */
    private static Throwable failure(FolioDownload download) throws Exception {
        assertTrue(waitFor(() -> download.getThrowable() != null, 30));
        // A throwable alone is not enough; the download must also have reached FAILED.
        assertEquals(OperationState.FAILED, download.getState());
        return download.getThrowable();
    }

    /** The folio's download and the operations under it have all stopped where they are. */
    private static boolean settled(Folio folio) {
        for (FolioPart<?> part : folio.getPartsMap().values()) {
            Operation<?> operation = part.getCurrentStateChangingOperation();
            // Parts without an operation count as settled; any part whose operation is still
            // running does not.
            if (operation != null && !operation.isPaused()) {
                return false;
            }
        }
        Operation<?> section = folio.getSections().get("").getCurrentStateChangingOperation();
        // The section must have a paused operation; if it has none, the download has not been
        // paused yet.
        return section != null && section.isPaused();
    }

    /** Every part is installed with the files of its article folder, and no temp file is left. */
    private void assertInstalled(Folio folio) throws Exception {
        assertTrue(folio.isInstalled());
        assertTrue(folio.isViewable());
        assertEquals(2, folio.getPartsMap().size());
        for (FolioPart<?> part : folio.getPartsMap().values()) {
            assertTrue(part.isInstalled());
            // Comparing relative-path to MD5 maps requires the unpacked tree to match the sample
            // article folder exactly, with no missing, extra or altered files.
            assertEquals(contentFiles(part), files(part.getRoot()));
            assertEquals(0, tempFiles(part).length);
        }
    }

    /** The app started as its launcher does: the library screen. */
    private LibraryActivity start() {
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        _library = Robolectric.buildActivity(LibraryActivity.class).setup();
        return _library.get();
    }

    /** A new process: the screen gone, the database let go, a new graph and library screen. */
    private LibraryActivity restart() throws Exception {
        LibraryModel library = AppHarness.get(LibraryModel.class);
        // Waits for the library's own update to end, so it is not cut off halfway when the graph
        // is reset.
        assertTrue(waitFor(() -> library.getCurrentStateChangingOperation() == null, 20));
        _library.pause().stop().destroy();
        AppHarness.reset();
        // Rebuilds the graph the way a new process would, before a new library screen is started.
        MainApplication.getApplication().onCreate();
        return start();
    }

    /** The settings map ConfigService read from application_settings.xml. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings() throws Exception {
        Field field = ConfigService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        // Returns the service's own map rather than a copy, so puts made through it change what
        // ConfigService reports.
        return (Map<String, Object>) field.get(AppHarness.get(ConfigService.class));
    }

    /** The folio as the library lists it once the start-up update is done. */
    private static Folio listed(String id) throws Exception {
        LibraryModel library = AppHarness.get(LibraryModel.class);
        // Waits for the folio to appear and for the library update to finish, so the folio is not
        // changed again after it is returned.
        assertTrue(waitFor(() -> library.getFolios().get(id) != null && library.getCurrentStateChangingOperation() == null, 20));
        return library.getFolios().get(id);
    }

    private static CoverView cover(LibraryActivity activity, Folio folio) throws Exception {
        CoverView[] found = new CoverView[1];
        // The assignment inside the condition keeps the last search result, because waitFor's
        // outcome is not checked here; assertNotNull checks it instead.
        waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), folio.getFolioNumber())) != null, 10);
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * Searches depth-first. A CoverView whose title does not match returns null without searching
     * its children.
     */
    private static CoverView find(View view, String title) {
        if (view instanceof CoverView) {
            TextView titleView = view.findViewById(R.id.cover_title);
            // Covers show the folio number as their title, which is what callers pass in as title.
            return title.equals(titleView.getText().toString()) ? (CoverView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CoverView cover = find(((ViewGroup) view).getChildAt(i), title);
                if (cover != null) {
                    return cover;
                }
            }
        }
        return null;
    }

    /** The part's zip as the server hands it out. */
    private static byte[] served(FolioPart<?> part) throws Exception {
        // Fetches the part through the same DistributionService connection that the download uses,
        // so the bytes match what was verified.
        HttpURLConnection connection = AppHarness.get(DistributionService.class).getConnectionForPartDownload(part);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            // The connection is disconnected even when reading fails.
            connection.disconnect();
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // Formats each byte as two lower-case hex digits; a negative byte is formatted with
            // 256 added, so -1 gives "ff". A digest always yields 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The files of the part's article folder in the sample library, by relative path. */
    private static Map<String, String> contentFiles(FolioPart<?> part) throws Exception {
        // Sample content is laid out as CONTENT_DIR, then the folio id, then the part id.
        return files(new File(new File(StubServer.CONTENT_DIR, part.getFolio().getId()), part.getId()));
    }

    /** Relative path to MD5 of each file under the folder; empty when it does not exist. */
    private static Map<String, String> files(File dir) throws Exception {
        // Each key is the path relative to dir, so a file at dir/x/y is stored under "x/y". The
        // TreeMap sorts the keys, so failure messages list files in a stable order.
        Map<String, String> files = new TreeMap<String, String>();
        if (dir.exists()) {
            // Files.walk keeps directory handles open until its stream is closed, hence the
            // try-with-resources.
            try (Stream<Path> walk = Files.walk(dir.toPath())) {
                for (Path path : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    files.put(dir.toPath().relativize(path).toString(), md5(Files.readAllBytes(path)));
                }
            }
        }
        return files;
    }

    /** The part's download temp files left in the cache folder (named after its storage id). */
    private File[] tempFiles(FolioPart<?> part) {
        // Any cache file whose name starts with the part's storage id counts as one of its temp
        // files.
        return _app.getCacheDir().listFiles((dir, name) -> name.startsWith(part.getLocalStorageId()));
    }
}
