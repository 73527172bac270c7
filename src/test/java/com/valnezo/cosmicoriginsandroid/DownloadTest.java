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
import com.valnezo.cosmicoriginsandroid.model.ContentImpl;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.model.PropertyChange;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.stubs.server.StubServer;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.valnezo.cosmicoriginsandroid.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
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
    private static final String FREE = "issue-01";
    private static final String PAID = "issue-02";
    private static final String OTHER_FREE = "issue-03";

    private Application _app;
    static boolean DEVSTARTED; //DEV

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; for (int i = 0; !DEVSTARTED && i < 900; i++) { try (java.net.ServerSocket ss = new java.net.ServerSocket(38421)) { break; } catch (java.io.IOException e) { Thread.sleep(1000); } } DEVSTARTED = true; //DEV
        AppHarness.server();
        // A device with its shared storage mounted and room on it.
        _app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(_app.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(_app.getCacheDir(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void freeFolioDownloadsFromItsCoverAndOpens() throws Exception {
        // The setting as ConfigService holds it after reading application_settings.xml.
        settings().put(ConfigService.AUTO_OPEN_FOLIO_AFTER_DOWNLOAD, "true");
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Folio folio = listed(FREE);
        CoverView cover = cover(activity, folio);
        Button button = cover.findViewById(R.id.cover_button);
        assertEquals(_app.getString(R.string.cover_download), button.getText().toString());
        button.performClick();

        assertTrue(waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30));
        assertTrue(folio.isViewable());
        assertEquals(2, folio.getPartsMap().size());
        for (FolioPart<?> part : folio.getPartsMap().values()) {
            assertTrue(part.isInstalled());
            assertEquals(md5(served(part)), part.getMd5());
            assertEquals(contentFiles(part), files(part.getRoot()));
            assertEquals(0, tempFiles(part).length);
        }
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
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        // The folio is opened once.
        Intent opened = shadowOf(_app).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(folio.getId(), opened.getStringExtra("folioId"));
        assertNull(shadowOf(_app).getNextStartedActivity());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(_app.getString(R.string.cover_view), button.getText().toString());
    }

    // ---- helpers ----

    /** The settings map ConfigService read from application_settings.xml. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings() throws Exception {
        Field field = ConfigService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(AppHarness.get(ConfigService.class));
    }

    /** The folio as the library lists it once the start-up update is done. */
    private static Folio listed(String id) throws Exception {
        LibraryModel library = AppHarness.get(LibraryModel.class);
        assertTrue(waitFor(() -> library.getFolios().get(id) != null && library.getCurrentStateChangingOperation() == null, 20));
        return library.getFolios().get(id);
    }

    private static CoverView cover(LibraryActivity activity, Folio folio) throws Exception {
        CoverView[] found = new CoverView[1];
        waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), folio.getFolioNumber())) != null, 10);
        assertNotNull(found[0]);
        return found[0];
    }

    private static CoverView find(View view, String title) {
        if (view instanceof CoverView) {
            TextView titleView = view.findViewById(R.id.cover_title);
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
        HttpURLConnection connection = AppHarness.get(DistributionService.class).getConnectionForPartDownload(part);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The files of the part's article folder in the sample library, by relative path. */
    private static Map<String, String> contentFiles(FolioPart<?> part) throws Exception {
        return files(new File(new File(StubServer.CONTENT_DIR, part.getFolio().getId()), part.getId()));
    }

    /** Relative path to MD5 of each file under the folder; empty when it does not exist. */
    private static Map<String, String> files(File dir) throws Exception {
        Map<String, String> files = new TreeMap<String, String>();
        if (dir.exists()) {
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
        return _app.getCacheDir().listFiles((dir, name) -> name.startsWith(part.getLocalStorageId()));
    }
}
