/*
 * Gives the Robolectric tests shared helpers: start the server once per sandbox, look up objects
 * in the app's graph, poll for conditions while running the main looper, send touch gestures, and
 * clear static state after a test. Most waits go through waitFor, which idles the main looper
 * between checks until a deadline. Several helpers reach private fields by reflection
 * (BackgroundExecutor's _pool, SignalImpl's _registrations, each DAO holder's _dao), so renaming
 * those fields makes them throw. reset first waits for the background pool to go idle, then
 * releases the database helper and clears the DAO caches.
 */
package com.valnezo.cosmicoriginsandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.valnezo.cosmicoriginsandroid.folioview.model.FolioViewModel;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.signal.Signal;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.stubs.server.StubServer;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the Robolectric tests: the stand-in server on the settings' port, the app's graph, and a reset of
 * the static state (DAO caches, the ORMLite helper) that Robolectric's shared sandbox would otherwise carry from
 * one test to the next.
 */
public final class AppHarness {
    /**
     * Class names relative to the app's package, each with a static _dao field that reset sets to
     * null; renaming a listed class or its field makes reset throw.
     */
    private static final String[] DAO_HOLDERS = {
            "model.Folio", "model.Section", "model.Article", "model.OtherFolioPart", "model.Subscription",
            "library.operation.FolioDownload", "library.operation.SectionDownload", "library.operation.PartDownload" };

    /**
     * System property key under which the running server's stopper is kept; the properties belong
     * to the JDK, so every sandbox in the JVM sees the same value.
     */
    private static final String SERVER_STOPPER = "cosmicorigins.stubServer.stopper";
    /**
     * This sandbox's server: null until server() starts one, and null again once its stopper has
     * run.
     */
    private static StubServer _server;

    private AppHarness() {
    }

    /**
     * Starts the stand-in server on the port the settings name, once per Robolectric sandbox. Each sandbox loads
     * its own copy of this class, so a server that another sandbox started in this JVM is stopped first, through
     * the stopper it left in the system properties (a JDK type that every sandbox shares).
     */
    public static synchronized StubServer server() throws Exception {
        if (_server == null) {
            // Runs the stopper left by whichever sandbox started the last server, freeing the
            // settings' port before this server starts.
            Object previous = System.getProperties().get(SERVER_STOPPER);
            if (previous instanceof Runnable) {
                ((Runnable) previous).run();
            }
            final StubServer server = new StubServer(StubServer.CONTENT_DIR, StubServer.settingsPort());
            server.start();
            _server = server;
            // Stored only after start() returns; the stopper captures this copy of the class, so
            // running it from another sandbox sets this sandbox's _server to null and the next
            // call here starts a new server.
            System.getProperties().put(SERVER_STOPPER, new Runnable() {
                @Override
                public void run() {
                    server.stop();
                    _server = null;
                }
            });
        }
        return _server;
    }

    public static <T> T get(Class<T> type) {
        // Reads from the graph of the current MainApplication, so call it only after the app has
        // been created in this test.
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /** Forgets what the previous test's graph and database left in static fields; call in @After. */
    public static void reset() throws Exception {
        // A save still running on a worker would rebuild a DAO on the closed helper for the next test.
        awaitBackgroundIdle();
        // Releases the ORMLite helper so the next test opens its own.
        OpenHelperManager.releaseHelper();
        for (String name : DAO_HOLDERS) {
            Field dao = Class.forName("com.valnezo.cosmicoriginsandroid." + name).getDeclaredField("_dao");
            dao.setAccessible(true);
            // A null target works because _dao is static; the field is left null for the next
            // test.
            dao.set(null, null);
        }
    }

    /**
     * Robolectric's native graphics look up their JNI classes on first use; a render thread interrupted by a
     * cancel while doing so aborts the JVM, so tests in native graphics mode do the lookup first, here.
     */
    public static void loadNativeGraphics() {
        // A 1x1 ARGB_8888 bitmap holds 4 bytes, exactly the buffer it is copied into, which is
        // enough to make the lookup happen here.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(4));
        bitmap.recycle();
    }

    /** Waits (10 s at most) until no background task of the app's executor runs, e.g. before a restart. */
    public static void awaitBackgroundIdle() throws Exception {
        Field pool = BackgroundExecutor.class.getDeclaredField("_pool");
        pool.setAccessible(true);
        // The executor that the app graph's BackgroundExecutor holds, reached through its private
        // _pool field.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(get(BackgroundExecutor.class));
        // Idle at two checks in a row with no task ended in between, each 20 ms after the main looper ran, so
        // a task that the looper has just started counts.
        final long[] completed = {-1};
        // completed starts at -1, which no real count equals, so the first check never settles:
        // being idle takes at least two checks, about 40 ms. An array holds the count because the
        // lambda can only capture effectively final locals. The result of waitFor is not checked,
        // so after 10 s this returns whether or not the pool went idle.
        waitFor(() -> {
            Thread.sleep(20);
            long done = executor.getCompletedTaskCount();
            boolean settled = executor.getActiveCount() == 0 && done == completed[0];
            completed[0] = done;
            return settled;
        }, 10);
    }

    /** Waits until the reader's folio is open and every article's manifest is parsed in the background. */
    public static boolean awaitFolioLoaded() throws Exception {
        return waitFor(() -> {
            // Null until the reader has opened a folio; until then the check fails and polling
            // goes on.
            Folio folio = get(FolioViewModel.class).getCurrentFolio();
            if (folio == null) {
                return false;
            }
            // Every article's manifest must be loaded; one still loading keeps the wait going, for
            // up to 20 s.
            for (Article article : folio.getArticles()) {
                if (!article.isArticleManifestLoaded()) {
                    return false;
                }
            }
            return true;
        }, 20);
    }

    /** Adds every view of the given type in the tree under view (the view itself included) to found. */
    public static <T> void collect(View view, Class<? extends T> type, List<T> found) {
        // Depth first, parent before children, so found lists views in tree order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Runs the main looper until the operation is done or the time is up. */
    public static void await(Operation<?> operation, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Checks isDone between idles 20 ms apart; on timeout it returns without failing, so
        // callers check the operation's state themselves.
        while (!operation.isDone() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle runs whatever the operation posted to the main looper as it finished.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            // The main looper runs before each check, so work posted there counts toward the
            // condition.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // A last check after the deadline, so a condition that turns true during the final sleep
        // still counts.
        return condition.call();
    }

    /** How many handlers the signal holds. */
    public static int handlerCount(Signal<?> signal) throws Exception {
        Field registrations = SignalFactory.SignalImpl.class.getDeclaredField("_registrations");
        registrations.setAccessible(true);
        // Works only for signals that are SignalFactory.SignalImpl instances; the count is the
        // list's size at the moment of the call.
        return ((List<?>) registrations.get(signal)).size();
    }

    /** A touchscreen event of fingers 0, 1, ... at the points. */
    public static MotionEvent event(long downTime, int action, float[]... points) {
        // Pointer i gets id i and points[i] is {x, y}; for ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP the caller must put the pointer index into action.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event time is now and the down time is the caller's; meta and button state are 0,
        // precision 1, device 0, no edge flags or flags, and the source is the touchscreen.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** One finger moving from (x0, y0) to (x1, y1) in 100 ms, then the snap animation. */
    public static void swipe(Activity activity, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        // Ten moves 10 ms apart, each a tenth of the way: from x=600 to x=200 they land at x=560,
        // 520 and so on down to 200.
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[] {x0, y0}));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[] {x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10}));
        }
        activity.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[] {x1, y1}));
        // 500 ms of main looper time for the snap animation to finish.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
