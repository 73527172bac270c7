/*
 * Exercises FolioPreviewProvider both through the real library screen and directly. Each direct
 * test first runs a library update to get a Folio, then builds a provider over a CountingFactory.
 * CountingFactory subclasses the app's dependency factory to keep hold of the memory and disk
 * caches it creates and to count, and optionally fail, every call to the remote provider. load
 * submits an IN_VIEW request and returns its future, and waitUntilCached polls both kept caches. A
 * restart is a CountingFactory over a new ApplicationOpenHelper; tearDown closes those helpers
 * after background work has drained and before AppHarness.reset.
 */
package com.valnezo.cosmicoriginsandroid.library.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnezo.cosmicoriginsandroid.AppHarness;
import com.valnezo.cosmicoriginsandroid.LibraryActivity;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.image.BitmapFactory;
import com.valnezo.cosmicoriginsandroid.image.RefCountedBitmap;
import com.valnezo.cosmicoriginsandroid.library.CoverGridView;
import com.valnezo.cosmicoriginsandroid.library.CoverGroup;
import com.valnezo.cosmicoriginsandroid.library.CoverView;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.Orientation;
import com.valnezo.cosmicoriginsandroid.persistence.ApplicationOpenHelper;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Cover previews: each cover of the library screen shows its own folio's preview fetched from the stand-in
 * server; a fetched preview is then served from memory, and after a restart from disk, without asking the
 * server again; a folio the server has no preview for keeps the placeholder; a lost file or a failed load is
 * fetched again. Server requests are counted around the provider's remote source, the one way previews reach
 * the server; a restart is a new provider with its own caches and database connection. Pictures are compared
 * by their pixels (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    /**
     * Given both to each descriptor and to setPortraitWidthToCache, so the tests request previews
     * of exactly the width the provider is told to cache.
     */
    private static final int WIDTH = 120;

    private LibraryModel _model;
    /**
     * One helper per restart() call; tearDown closes them all.
     */
    private final List<ApplicationOpenHelper> _restartedHelpers = new ArrayList<ApplicationOpenHelper>();

    @Before
    public void setUp() throws Exception {
        AppHarness.loadNativeGraphics();
        AppHarness.server();
        _model = AppHarness.get(LibraryModel.class);
    }

    @After
    public void tearDown() throws Exception {
        // Lets background work such as cache writes finish before the restarted helpers are closed
        // and the harness is reset under it.
        AppHarness.awaitBackgroundIdle();
        for (ApplicationOpenHelper helper : _restartedHelpers) {
            helper.close();
        }
        AppHarness.reset();
    }

    @Test
    public void everyCoverOnTheLibraryScreenShowsItsOwnPreview() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final CoverGridView grid = (CoverGridView) activity.findViewById(R.id.gridview);
        // Compared by identity below, because drawables loaded from one resource share this
        // ConstantState.
        final Drawable.ConstantState placeholder = activity.getDrawable(R.drawable.ic_cover_placeholder)
                .getConstantState();
        final Map<String, Drawable> images = new HashMap<String, Drawable>();
        // A one-element array, because the anonymous Callable cannot assign a captured local; it
        // keeps the width of the last row read.
        final int[] coverWidth = new int[1];
        // Each cover shows its own folio's preview, the image the app fetches for it at the cover's width;
        // issue-03 has no preview on the server. A cover may change its bitmap, so each check reads the one
        // it holds then.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Rebuilt on every poll, so a cover that has since changed its bitmap leaves no
                // stale entry.
                images.clear();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (grid.getChildAt(i) instanceof CoverGroup) {
                        CoverGroup row = (CoverGroup) grid.getChildAt(i);
                        coverWidth[0] = row.getCoverWidth();
                        for (int c = 0; c < row.getNumColumns(); c++) {
                            CoverView cover = row.getCoverView(c);
                            if (cover.getVisibility() == View.VISIBLE) {
                                // Keyed by title text, so covers with the same title would
                                // collapse into one entry and never reach the count of 3.
                                images.put(((TextView) cover.findViewById(R.id.cover_title)).getText().toString(),
                                        ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable());
                            }
                        }
                    }
                }
                // Three visible covers are needed, but only the first two are checked for previews
                // here; Issue 3 is checked against the placeholder after the wait.
                return images.size() == 3 && showsOwnPreview(images.get("Issue 1"), "issue-01", coverWidth[0])
                        && showsOwnPreview(images.get("Issue 2"), "issue-02", coverWidth[0]);
            }
        }, 30));
        // The two pictures differ, so no cover passes with the other's.
        assertFalse(reference("issue-01", coverWidth[0]).sameAs(reference("issue-02", coverWidth[0])));
        // Issue 3 has no server preview, so its cover must still hold the placeholder's shared
        // state.
        assertSame(placeholder, images.get("Issue 3").getConstantState());
    }

    @Test
    public void aFetchedPreviewIsServedFromMemoryThenAfterARestartFromDisk() throws Exception {
        Folio folio = updatedFolio("issue-01");
        PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);
        CountingFactory factory = new CountingFactory(
                AppHarness.get(FolioPreviewProviderDependencyFactory.class)._helper);
        FolioPreviewProvider provider = cachingProvider(factory, folio);

        // Nothing is cached yet, so this first load makes exactly one server request; the expected
        // height comes from the descriptor's dimensions for WIDTH.
        RefCountedBitmap fetched = load(provider, descriptor).get(30, TimeUnit.SECONDS);
        assertNotNull(fetched);
        assertEquals(1, factory.serverRequests.get());
        assertEquals(WIDTH, fetched.getBitmap().getWidth());
        assertEquals(descriptor.dimensions.height, fetched.getBitmap().getHeight());
        // Cache writes can end after the future does, so the test waits for both caches to hold
        // the preview before reading from memory.
        waitUntilCached(factory, descriptor);

        // From memory: done as soon as it is submitted, with the very bitmap fetched before.
        FolioPreviewProvider.RequestFuture again = load(provider, descriptor);
        assertTrue(again.isDone());
        // assertSame: the memory cache hands back the very RefCountedBitmap object fetched before,
        // not a newly decoded one.
        assertSame(fetched, again.get());
        assertEquals(1, factory.serverRequests.get());

        // A restart: new provider, caches and database connection; the preview is read from disk.
        CountingFactory restarted = restart();
        // The new provider starts with empty memory caches, so zero server requests shows the
        // preview came from the disk cache through the new connection.
        RefCountedBitmap fromDisk = load(cachingProvider(restarted, folio), descriptor).get(30, TimeUnit.SECONDS);
        assertNotNull(fromDisk);
        assertEquals(0, restarted.serverRequests.get());
        assertEquals(WIDTH, fromDisk.getBitmap().getWidth());
        assertEquals(descriptor.dimensions.height, fromDisk.getBitmap().getHeight());
    }

    @Test
    public void aPreviewWhoseFileIsGoneIsFetchedAndCachedAgain() throws Exception {
        Folio folio = updatedFolio("issue-02");
        PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);
        CountingFactory factory = new CountingFactory(
                AppHarness.get(FolioPreviewProviderDependencyFactory.class)._helper);
        assertNotNull(load(cachingProvider(factory, folio), descriptor).get(30, TimeUnit.SECONDS));
        waitUntilCached(factory, descriptor);
        // The disk cache keeps its files in this app directory; one cached preview means exactly
        // one file.
        File[] files = RuntimeEnvironment.getApplication().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE)
                .listFiles();
        assertEquals(1, files.length);
        // Only the file is deleted; after the restart the load fetches again, so exactly one
        // server request is expected.
        assertTrue(files[0].delete());

        CountingFactory restarted = restart();
        assertNotNull(load(cachingProvider(restarted, folio), descriptor).get(30, TimeUnit.SECONDS));
        assertEquals(1, restarted.serverRequests.get());
        waitUntilCached(restarted, descriptor);
    }

    @Test
    public void aLoadThatFailsEndsItsRequestsAndTheNextRequestLoadsAgain() throws Exception {
        Folio folio = updatedFolio("issue-02");
        PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);
        CountingFactory factory = new CountingFactory(
                AppHarness.get(FolioPreviewProviderDependencyFactory.class)._helper);
        FolioPreviewProvider provider = cachingProvider(factory, folio);
        // The counting wrapper throws this from the remote request; the provider ends the request
        // with null instead of passing the exception on to get.
        factory.failure = new IllegalArgumentException("Image too large");
        assertNull(load(provider, descriptor).get(30, TimeUnit.SECONDS));

        factory.failure = null;
        assertNotNull(load(provider, descriptor).get(30, TimeUnit.SECONDS));
        // Two requests, the failed one and the retry: the failure left nothing cached that could
        // have served the second load.
        assertEquals(2, factory.serverRequests.get());
    }

    @Test
    public void aFolioWithoutServerPreviewGetsNoneAndNothingIsCached() throws Exception {
        Folio folio = updatedFolio("issue-03");
        PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);
        CountingFactory factory = new CountingFactory(
                AppHarness.get(FolioPreviewProviderDependencyFactory.class)._helper);
        FolioPreviewProvider provider = cachingProvider(factory, folio);

        assertNull(load(provider, descriptor).get(30, TimeUnit.SECONDS));
        // One request is made and answered with no preview; neither cache holds anything
        // afterwards.
        assertEquals(1, factory.serverRequests.get());
        assertFalse(factory.memory.hasPreview(descriptor));
        assertFalse(factory.disk.hasPreview(descriptor));
        // Nothing was kept, so the next request asks the server again.
        assertNull(load(provider, descriptor).get(30, TimeUnit.SECONDS));
        assertEquals(2, factory.serverRequests.get());
    }

    /** A request made as another request of the same preview ends, from its done signal, is served too. */
    @Test
    public void aRequestMadeAsAnotherEndsIsServedAndThePreviewCached() throws Exception {
        Folio folio = updatedFolio("issue-01");
        final PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, WIDTH);
        CountingFactory factory = new CountingFactory(
                AppHarness.get(FolioPreviewProviderDependencyFactory.class)._helper);
        final FolioPreviewProvider provider = cachingProvider(factory, folio);
        // Written by the done-signal handler and polled by the test thread; the AtomicReference
        // makes the write visible whichever thread the signal runs on.
        final AtomicReference<FolioPreviewProvider.RequestFuture> next = new AtomicReference<>();
        FolioPreviewProvider.RequestFuture first = provider.getPreviewFuture(descriptor,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).getNext());
        // Added before submit, so the handler cannot miss the end of the first request; it submits
        // a second request for the same descriptor while the first is ending.
        first.getDoneSignal().add(done -> next.set(load(provider, descriptor)));
        provider.submit(first);

        assertNotNull(first.get(30, TimeUnit.SECONDS));
        // next is set only once first has ended, so this wait gives the handler time to run.
        assertTrue(AppHarness.waitFor(() -> next.get() != null, 10));
        assertNotNull(next.get().get(30, TimeUnit.SECONDS));
        waitUntilCached(factory, descriptor);
    }

    /** The folio's preview at the width as the app fetches it from the server. */
    private Bitmap reference(String folioId, int width) throws Exception {
        // A fresh RemotePreviewProvider goes straight to the server, so the reference bypasses
        // every cache and no CountingFactory counts it.
        return new RemotePreviewProvider(AppHarness.get(DistributionService.class), AppHarness.get(BitmapFactory.class))
                .getPreview(new PreviewDescriptor(_model.getFolios().get(folioId), Orientation.PORTRAIT, width))
                .getBitmap();
    }

    /**
     * Whether the cover's drawable is the folio's preview at the width: the image fetched from the server or,
     * when a request came after that fetch ended and before its memory-cache write, the disk cache's copy of it.
     */
    private boolean showsOwnPreview(Drawable drawable, String folioId, int width) throws Exception {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        if (shown.sameAs(reference(folioId, width))) {
            return true;
        }
        DiskPreviewCache.RecordManager records = new DiskPreviewCache.RecordManager(
                AppHarness.get(FolioPreviewProviderDependencyFactory.class)._helper);
        for (FolioPreviewRecord record : records.getRecords(folioId, Orientation.PORTRAIT)) {
            RefCountedBitmap copy = AppHarness.get(BitmapFactory.class).decodeFile(record.cachedImageFile.getAbsolutePath());
            // A copy matches only when its record has the same width and its file decodes to the
            // same pixels; a file that fails to decode is skipped.
            if (record.width == width && copy != null && shown.sameAs(copy.getBitmap())) {
                return true;
            }
        }
        return false;
    }

    /** The provider's dependencies as a fresh process has them: its own caches and database connection. */
    private CountingFactory restart() {
        // A second helper on the same application gives a separate connection to the app's
        // database, as a new process would open.
        ApplicationOpenHelper helper = new ApplicationOpenHelper(RuntimeEnvironment.getApplication());
        _restartedHelpers.add(helper);
        return new CountingFactory(helper);
    }

    /** The folio as the library update against the stand-in left it. */
    private Folio updatedFolio(String id) throws Exception {
        _model.update();
        // Read right after update(), so it takes the operation update() has just made current.
        Operation<?> update = _model.getCurrentStateChangingOperation();
        AppHarness.await(update, 30);
        // A failed or cancelled update fails the test here instead of passing on a folio the
        // update did not fill in.
        assertEquals(OperationState.COMPLETED, update.getState());
        return _model.getFolios().get(id);
    }

    /** A provider that keeps the folio's portrait previews of WIDTH in memory and on disk, as the library screen sets it. */
    private static FolioPreviewProvider cachingProvider(CountingFactory factory, Folio folio) {
        FolioPreviewProvider provider = new FolioPreviewProvider(factory, AppHarness.get(SignalFactory.class),
                AppHarness.get(BackgroundExecutor.class));
        provider.setPortraitWidthToCache(WIDTH);
        // Singleton lists: only this folio is cached in memory and on disk.
        provider.setFoliosToCacheInMemory(Collections.singletonList(folio));
        provider.setFoliosToCacheOnDisk(Collections.singletonList(folio));
        return provider;
    }

    private static FolioPreviewProvider.RequestFuture load(FolioPreviewProvider provider, PreviewDescriptor descriptor) {
        // A new generator on every call, so every request takes the first priority of a fresh
        // IN_VIEW generator.
        FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(descriptor,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).getNext());
        // getPreviewFuture only creates the request; submit hands it to the provider to load.
        provider.submit(future);
        return future;
    }

    private static void waitUntilCached(final CountingFactory factory, final PreviewDescriptor descriptor)
            throws Exception {
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both caches are required, so the wait also covers the disk write that the file
                // count and the restart tests rely on.
                return factory.memory.hasPreview(descriptor) && factory.disk.hasPreview(descriptor);
            }
        }, 30));
    }

    /** The app's own dependencies of the provider, with its caches kept at hand and its server requests counted. */
    private static class CountingFactory extends FolioPreviewProviderDependencyFactory {
        /**
         * Counts every call to the remote provider, failed ones included.
         */
        final AtomicInteger serverRequests = new AtomicInteger();
        /** Thrown by the server requests while set. */
        volatile RuntimeException failure;
        /**
         * Assigned when the provider calls createMemoryCache or createDiskCache; null until then.
         */
        PreviewCache memory;
        PreviewCache disk;

        CountingFactory(ApplicationOpenHelper helper) {
            super(AppHarness.get(SignalFactory.class), AppHarness.get(BackgroundExecutor.class),
                    AppHarness.get(FileUtils.class), AppHarness.get(BitmapFactory.class),
                    AppHarness.get(StreamFactory.class), AppHarness.get(DistributionService.class));
            // Set on the inherited _helper field after super(...), which takes no helper, so each
            // factory carries the connection it was given: the app's on a first run, a new one
            // after restart().
            _helper = helper;
        }

        @Override
        public PreviewCache createMemoryCache() {
            return memory = super.createMemoryCache();
        }

        @Override
        public PreviewCache createDiskCache() {
            return disk = super.createDiskCache();
        }

        @Override
        public PreviewProvider createRemotePreviewProvider() {
            final PreviewProvider remote = super.createRemotePreviewProvider();
            return new PreviewProvider() {
                @Override
                public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
                    // Counted before the failure check, so a request that throws still counts; the
                    // retry test's total of 2 depends on this.
                    serverRequests.incrementAndGet();
                    if (failure != null) {
                        throw failure;
                    }
                    return remote.getPreview(descriptor);
                }
            };
        }
    }
}
